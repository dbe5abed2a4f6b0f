/*
 * Runs an audio playlist screen: it builds a playlist from resource arrays or has
 * Audio447114_PlaylistManager load or expand one, lists it in a RecyclerView, and drives playback
 * by binding to AudioService and sending it command intents. Manager results come back through the
 * manager's static shared playlist plus local broadcasts, and AudioServiceReceiver mirrors
 * playback state into the seek bar, title, time labels and play/pause buttons. Binding and
 * receiver registration happen in onStart and are undone in onStop, so the receivers exist only
 * between those calls. Shuffle and repeat modes persist in shared preferences, and context-menu
 * actions cover sharing, track info, ringtones and cache downloads.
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
 * Registered as the click listener for the transport buttons and as PlaylistAdapter's row-click
 * and context-menu listener; context-menu entries carry the row position as their item id, which
 * onContextItemSelected reads back to find the track.
 */
public class Audio447114 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Static helper shared by all instances of this activity; its only use here is the
     * parent-reachability check.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppNameResolver; the
     * share actions use it to build fallback text when no track text is available.
     */
    int appNameId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Ringtone request carried across the rationale dialog, the system permission prompt and the
     * write-settings screen; it holds a REQUEST_ID_* value, with -1 meaning nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row for the pending ringtone request, -1 when none; cleared together with
     * pendingRingtoneType whenever a request finishes or is declined.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick repeated shuffle or repeat toggles replace the
     * visible message instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls and for the shuffle and repeat indicators in their on state;
     * applyThemeColor recomputes it from the toolbar theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for indicators in their off state, derived from activeColor in applyThemeColor and
     * equal to it when no toolbar theme attribute is found.
     */
    private int inactiveColor = -536870913;
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared with the no_track string to decide whether to pull a fresh title
     * from the service.
     */
    private String statusText;
    /**
     * True once onServiceConnected has run; onStop and onServiceDisconnected clear it.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is requested and cleared on unbind, so onStart does not issue a second
     * bind while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Bound AudioService, null before the first connection; onServiceDisconnected only clears
     * serviceBound, so the reference stays set until onDestroy.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Connection for AudioService; on connect it either hands the local playlist to the service or
     * adopts the service's copy, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service is obtained through the binder's serviceReference; later steps check
            // audioService for null rather than assuming the lookup succeeded.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, times and title from the service before the playlist
            // handover below, so a screen reopened during playback shows its state straight away.
            updateNowPlayingUi();

            // A track already paused in this playlist makes the current time blink, matching the
            // Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist;
                // startPosition 0 and auto-resume off are set before any play command is sent.
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(sp)) {
                    playlist = sp;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sp);
                    }
                }

                // An index from the launching intent wins over autoPlayFirst; both are reset after
                // use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn here because getShuffleMode and getRepeatMode may now consult
            // the connected service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service reference stays until onDestroy and the
            // receivers until onStop.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio447114_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, producing the paused
     * blink; stopBlinking stops the timer and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the next blink tick applies; it alternates on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread, where dialogs and views may be used.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second: each run updates the bar and label and reposts
     * itself only if isPlaying is still true, so the loop ends on pause or stop and is restarted
     * by updateNowPlayingUi. onStop nulls seekBar, which also ends the loop at the next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int pos = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the label shows 0:00 and the bar
            // receives -1, which SeekBar clamps to its minimum.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Playlist shown in the list; it is replaced by the service's instance on connect, or by the
     * manager's shared playlist after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Whether the track arrays need expanding by Audio447114_PlaylistManager instead of being
     * built directly; saved across recreation and gating the save in onStop and the refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are ready; checked in refreshList
     * and onServiceConnected.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    /**
     * Refresh menu item, null until onCreateOptionsMenu keeps it, and null again when the refresh
     * action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Spinner requested before the refresh item existed; onCreateOptionsMenu sees it and starts
     * the spinner once the item is available.
     */
    private boolean refreshProgress;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;
    /**
     * These flags gate the context-menu entries and the share toolbar item; both the menu builders
     * and onContextItemSelected check them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Primary toolbar swatch color, stored when a swatch arrives and used as the music controls
     * background.
     */
    private int toolbarColor;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * refreshList or onServiceConnected, whichever first finds playlist and service ready.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared helper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio447114_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must hold the music_controls stub and the recycler view that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: inflate the controls, wire buttons, set up the list,
     * restore saved state, read launch extras, then either build the playlist directly or ask the
     * manager to load it. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio447114_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; NO_ID keeps the id given by the inflated
        // layout itself, and a failed inflation hides the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change.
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
        // The remaining buttons are only wired here; onClick tells them apart by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // get the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is required: it is dereferenced here without a null check, and many
        // methods call recyclerView.getAdapter() directly.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is kept.
        if (appNameId == -1) {
            appNameId = AppNameResolver.getAppNameResId(this);
        }

        boolean loadingTrackInfo;

        // restore status
        if (savedInstanceState != null) {
            // loadingTrackInfo starts as the dialog-visible flag and becomes true if a fetch was
            // in flight, shown by a restored trackInfoItem; it later picks the playlist load age.
            // The keys here must match those written in onSaveInstanceState.
            loadingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                loadingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title is put back before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadingTrackInfo = false;
        }

        // process intent
        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a rotation does not start the
        // requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Automatic playback at launch therefore comes only from an AutoPlayTrack index.
        autoPlayFirst = false;

        // build or load playlist
        if (!Audio447114_PlaylistManager.isLoading(this)) {
            // With no load in progress, an expandable playlist is requested from the manager and
            // arrives by broadcast, while a plain one is built synchronously from the four
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio447114_track_types, R.array.Audio447114_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day (86,400,000 ms) on a normal start, and 0 when the track
                // info dialog was showing or loading before recreation.
                loadPlaylist(!showingTrackInfo && !loadingTrackInfo ? Constants.ONE_DAY_IN_MILLISECS : 0L);
            } else {
                // Modes come from getShuffleMode and getRepeatMode, which read saved preferences
                // first; playlist and service are still null at this point.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = Constants.PLAYLIST_FILENAME_3;
                pb = pb.fromResources(this, R.array.Audio447114_track_files,
                        R.array.Audio447114_track_titles,
                        R.array.Audio447114_track_descriptions,
                        R.array.Audio447114_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                refreshList();
            }
        } else {
            // set flag if starting activity
            if (savedInstanceState == null) {
                // A load is already running: on a fresh start the flags are recomputed so the
                // refresh item appears; after recreation the restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio447114_track_types, R.array.Audio447114_track_files);
                needRefreshAction = playlistExpandable;
            }
            // start progress spinner if currently expanding playlist
            if (Audio447114_PlaylistManager.isExpanding(this)) {
                // If the manager is expanding, the spinner is requested; it starts once the
                // options menu has created the refresh item.
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // display ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // initialize last rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded only when a default display is available; otherwise lastRotation
        // stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // NO_COLOR makes applyThemeColor take its colors from the toolbar theme until a toolbar
        // swatch arrives.
        applyThemeColor(Constants.NO_COLOR);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load places the ad into the same contentAdLayout container used in
        // onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary color of NO_COLOR leaves the controls background as it was; the secondary
        // color, possibly NO_COLOR, is passed on in every case to recolor the icons.
        if (primaryColor != Constants.NO_COLOR) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    /**
     * Sets activeColor and inactiveColor, then tints the transport controls. With NO_COLOR the
     * active color is the control color of a context themed by toolbar_theme; if that attribute
     * resolves to 0, activeColor keeps its previous value. Shuffle and repeat start with the
     * inactive tint, and updateShuffleIndicator and updateRepeatIndicator later pick the tint by
     * mode.
     */
    private void applyThemeColor(int secondaryColor) {
        if (secondaryColor == Constants.NO_COLOR) {
            int iconsTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (iconsTheme != 0) {
                secondaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, iconsTheme));
                activeColor = secondaryColor;
            }
        } else {
            activeColor = secondaryColor;
        }

        // inactiveColor falls back to activeColor and is dimmed through getInactiveColor only when
        // a toolbar theme is present.
        inactiveColor = activeColor;
        int iconsTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (iconsTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, iconsTheme), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playLabel = (TextView) findViewById(R.id.track_title);
        if (playLabel != null) {
            playLabel.setTextColor(activeColor);
        }
        TextView time1Label = (TextView) findViewById(R.id.time_current);
        if (time1Label != null) {
            time1Label.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time2Label = (TextView) findViewById(R.id.time_total);
        if (time2Label != null) {
            time2Label.setTextColor(activeColor);
        }
    }

    /**
     * trackInfoItem is written only while a fetch is in progress, and the dialog scroll offset
     * only while the info dialog is shown; onCreate restores these under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Starts Audio447114_PlaylistManager with a LOAD action, the playlist file name and
     * maxAgeMillisecs; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.action.LOAD", null,
                this, Audio447114_PlaylistManager.class);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", Constants.PLAYLIST_FILENAME);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows the spinner by expanding the refresh item's action view. Without the item,
     * refreshProgress stays true and onCreateOptionsMenu calls this again once the item exists.
     */
    private void startRefreshProgress() {
        refreshProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        }
    }

    /**
     * Collapses the spinner if the item exists and drops any pending start request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use with this activity
     * as click and context-menu listener, then scrolls to the saved row. If the service is
     * connected it also handles pending auto-play: a requested track plays only when the service
     * is stopped, or paused on a different playlist, so running playback of this list is not
     * interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // create adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio447114);
            recyclerView.setAdapter(adapter);
        } else {
            // update current adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to last saved position
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed even when playback was not started, so it fires
                // at most once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request is pending.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private void restoreListPosition() {
        // getPreferences is this activity's private preference file, separate from getPrefs; row 0
        // is the default.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, returned when no row is fully visible
            // such as with an empty list, is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current index are stored beside the row; commit writes
                        // synchronously while onPause runs.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the event name audio_event from the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each added entry uses the row position as its item id and an action group from Constants as
     * its group id, and onContextItemSelected relies on both. Nothing is added for a null playlist
     * or an out-of-range position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // The track info entry is offered only when the row has an item; otherwise a generic
        // header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Constants.TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, as tested by hasPhoneService.
        if (showRingtoneOption && hasPhoneService()) {
            menu.add(Constants.RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(Constants.NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(Constants.ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(Constants.SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Treats a device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // assume device has phone
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dispatches a context-menu choice by group id, with the row position taken from the item id;
     * id -1 and unknown groups go to the superclass, and the result reports whether the choice was
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case Constants.SHARE_GROUP:
                    // Sharing sends plain text built from the row's title, album, artist, year
                    // and, for URL items, the address.
                    if (showShareOption) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNameResolver.getName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                case Constants.RINGTONE_GROUP:
                    // Ringtone, notification and alarm choices first secure write-settings access,
                    // which on API 23 and up may mean the system settings screen, then the storage
                    // permission, then set the sound.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(Constants.REQUEST_ID_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSet(Constants.REQUEST_ID_RINGTONE, position);
                        }
                    }
                    break;

                case Constants.NOTIFICATION_GROUP:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(Constants.REQUEST_ID_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSet(Constants.REQUEST_ID_NOTIFICATION, position);
                        }
                    }
                    break;

                case Constants.ALARM_GROUP:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(Constants.REQUEST_ID_ALARM, position);
                        } else {
                            requestWriteSettingsAndSet(Constants.REQUEST_ID_ALARM, position);
                        }
                    }
                    break;

                case Constants.TRACK_INFO_GROUP:
                    // Stores the item and opens the progress dialog; onPrepareDialog starts the
                    // actual fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(Constants.DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case Constants.PLAY_GROUP:
                case Constants.RESUME_GROUP:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case Constants.DOWNLOAD_AND_PLAY_TRACK_GROUP:
                    // Will call startService with an intent.
                    if (playlist != null) {
                        // Download-and-play applies only to downloadable items that are not live
                        // streams.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Define a request ID for pending intents.
                            int requestId = RequestCodes.next();

                            // Save the parameters on the local instance.
                            Playlist currentPlaylist = playlist;
                            // The title is sent with the PLAY command only when non-empty.
                            String prevTitle = audioItem.title;

                            // Create the play command.
                            Intent localCommand = new Intent("com.bramelio.lagump3letralirik.audio.action.PLAY", null,
                                    this, AudioService.class);
                            // The PLAY command names the track index, player type, playlist id and
                            // manager action prefix; it is not started here but wrapped in a
                            // PendingIntent handed to the cache service.
                            localCommand.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", position);
                            localCommand.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                localCommand.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            localCommand.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio447114_PlaylistManager.getActionPrefix());
                            if (prevTitle != null && !prevTitle.isEmpty()) {
                                localCommand.putExtra("com.bramelio.lagump3letralirik.extra.TITLE", prevTitle);
                            }

                            // Create the PlaylistManager load intent.
                            Intent loadCommand = Audio447114_PlaylistManager.createLoadIntent(this, Constants.PLAYLIST_FILENAME);

                            // Save the load intent in the local command so that it can be restored by the
                            // AudioCacheService if the service is not running right now.
                            localCommand.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadCommand, 0));

                            // Make a pending intent with the command to start local playback.
                            PendingIntent pendingLocalCommand = PendingIntent.getService(this,
                                    requestId, localCommand, 0);
                            // Each PendingIntent uses a fresh request code from
                            // RequestCodes.next(), because PendingIntents whose intents differ
                            // only in extras would otherwise match and be reused.
                            if (pendingLocalCommand == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                if (cacheService != null) {
                                    // The cache service is running. Just queue the download and specify
                                    // the intent to send.
                                    cacheService.download(audioItem.uri, false,
                                            true, pendingLocalCommand);
                                } else {
                                    // Start the cache service with the download intent, and specify
                                    // "start playing" when it is done.
                                    Intent cacheCommand = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheCommand.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", audioItem.uri);
                                    cacheCommand.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", true);
                                    cacheCommand.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY_INTENT",
                                            pendingLocalCommand);
                                    startService(cacheCommand);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case Constants.ENQUEUE_TRACK_GROUP:
                    // Enqueues a download without playing; when the cache service is not bound, a
                    // DOWNLOAD command with AUTOPLAY false starts it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheCommand = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheCommand.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", audioItem.uri);
                                cacheCommand.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", false);
                                startService(cacheCommand);
                            }
                        }
                    }
                    break;

                case Constants.DEQUEUE_TRACK_GROUP:
                    // Cancelling a download needs a bound cache service; otherwise nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case Constants.DELETE_TRACK_GROUP:
                    // Deletion of a cached track goes straight to a bound cache service or is sent
                    // as a DELETE command carrying the item URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheCommand = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheCommand.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", audioItem.uri);
                                startService(cacheCommand);
                            }
                        }
                    }
                    break;

                case Constants.PAUSE_TRACK_GROUP: {
                    // Pause and stop act only on the row that is the service's current track in
                    // this playlist; startPosition and auto-resume are reset before the command is
                    // sent, as in playTrack.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent audioCommand = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(audioCommand);
                    }
                    break;
                }

                case Constants.STOP_TRACK_GROUP: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent audioCommand = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(audioCommand);
                    }
                    break;
                }

                case Constants.RELEASE_TRACK_GROUP: {
                    // Release rewinds the current track to 0 and clears its saved cache progress;
                    // for any other row it only clears cache progress, which needs a bound cache
                    // service. The list is redrawn when anything changed.
                    if (audioService != null && playlist != null) {
                        boolean updateListItem = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            updateListItem = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            updateListItem = true;
                        }
                        if (updateListItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    result = super.onContextItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Reads the player type, binds AudioService with BIND_AUTO_CREATE so the service is created if
     * needed, registers the three local receivers and refreshes the now-playing area; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding guards against a second bind while the first connection is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bramelio.lagump3letralirik.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null, and onStop unregisters and nulls
        // them, so each start pairs with one stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // register receiver for setting ringtone via this activity
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // register receiver for managing the playlist via this activity
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a fresh start this runs before the connection arrives, so the controls show the
        // no-track state until onServiceConnected refreshes them.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved with their played and skipped status unless the manager
        // is already saving.
        if (playlistExpandable && !Audio447114_PlaylistManager.isSaving(this)) {
            sharePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Blinking stops while currentTimeView is still set, leaving the label visible.
        stopBlinking();
        // Unbinding from service.
        if (serviceBound || serviceBinding) {
            // Unbinding happens even if the connection never completed, since serviceBinding alone
            // is enough.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping cached views makes later lookups fetch them again, and a null seekBar ends the
        // progressUpdater loop.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred spinner request.
        stopRefreshProgress();
    }

    /**
     * The playlist travels in the manager's static shared slot rather than in the intent, and it
     * is placed there before the SAVE command is started.
     */
    private void sharePlaylist() {
        // save playlist with current status (tracks played/skipped)
        Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.action.SAVE", null,
                this, Audio447114_PlaylistManager.class);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", Constants.PLAYLIST_FILENAME);
        Audio447114_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        // Cancels any track info fetch and drops the item and service references before the
        // superclass tears down the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so restoreListPosition can return to the same row.
        saveListPosition();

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

        // On return to the screen, an expandable playlist is refreshed according to the manager's
        // stored status: EXPANDED expands again from resources, SAVED loads the file with a
        // one-day max age, and other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio447114_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = Constants.ONE_DAY_IN_MILLISECS;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. An empty playlist
     * carrying name, source, modes and owner class goes into the shared slot, SAVE_AFTER_EXPANDING
     * requests a save of the result under PLAYLIST_FILENAME, and the receiver stops the spinner
     * started here on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio447114_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = Constants.PLAYLIST_FILENAME_3;
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Audio447114_PlaylistManager.setSharedPlaylist(pb.build());
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio447114_track_files);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio447114_track_titles);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio447114_track_descriptions);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio447114_track_types);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", Constants.PLAYLIST_FILENAME);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to skip
     * re-querying a stream whose page failed before.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets a sound once storage writing is allowed. The pending fields are stored first because
     * the rationale dialog and the system prompt finish asynchronously; the request code is the
     * REQUEST_ID_* value, which onRequestPermissionsResult maps back to the sound type. Declining
     * or cancelling the rationale clears the pending fields.
     */
    private void requestPermissionAndSet(final int requestId, final int index) {
        pendingRingtoneType = requestId;
        pendingTrackIndex = index;
        // Check if the Storage permission has already been granted for writing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio447114.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Request canceled
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // Permission is granted.
            switch (requestId) {
                // With the permission already held, the request id is mapped to its
                // RingtoneManager type and set immediately; an unknown id sets nothing.
                case Constants.REQUEST_ID_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Constants.REQUEST_ID_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Constants.REQUEST_ID_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending fields are cleared here because no permission callback will arrive for
            // this request.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a first grant result of PERMISSION_GRANTED sets the sound, using the track index
        // stored before the prompt; the pending fields are cleared afterwards in every case,
        // including codes passed to the superclass.
        switch (requestCode) {
            case Constants.REQUEST_ID_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set ringtone.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case Constants.REQUEST_ID_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set notification sound.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case Constants.REQUEST_ID_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set alarm sound.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before API 23 no special grant is needed to change system settings; from API 23 on,
        // Settings.System.canWrite reports whether the user granted it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Explains the need for write-settings access, then opens ACTION_MANAGE_WRITE_SETTINGS for
     * this package; the return is handled in onActivityResult under REQUEST_ID_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAndSet(final int requestId, final int index) {
        pendingRingtoneType = requestId;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bramelio.lagump3letralirik"));
                        startActivityForResult(intent, Constants.REQUEST_ID_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Request canceled
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the grant is checked with canWriteSettings rather
        // than resultCode; if granted and a request is pending, the storage-permission step
        // resumes, otherwise the request is dropped.
        if (requestCode == Constants.REQUEST_ID_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener that tells them apart by its which argument; back or
        // outside-touch dismissal goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Content view of the info dialog, inflated in onCreateDialog and read in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, restored after recreation and reset to 0 for each newly
     * fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; fillTrackInfo writes them, onPrepareDialog shows each
     * non-empty one, and all are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and it is saved so a
     * recreated activity can resume it.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value compared by isNewHtml to skip refetching a stream; restored from saved state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is on screen; onPrepareDialog fills the views only when it is
     * set.
     */
    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The info dialog inflates a fresh content view on
        // creation and clears showingTrackInfo on OK or cancel; the progress dialog, when
        // cancelled, stops a running fetch and removes itself so the next request builds a new
        // one.
        Dialog dialog = null;
        switch (id) {
            case Constants.DIALOG_SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case Constants.DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(Constants.DIALOG_GET_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the info dialog each section's heading, separator line and
        // text are shown together when its text is non-empty and hidden together otherwise; for
        // the progress dialog it starts the fetch suited to the item type.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Constants.DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText;
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistVisibleLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistVisibleLine != null) {
                            artistVisibleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistVisibleLine != null) {
                            artistVisibleLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumVisibleLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumVisibleLine != null) {
                            albumVisibleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumVisibleLine != null) {
                            albumVisibleLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearVisibleLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearVisibleLine != null) {
                            yearVisibleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearVisibleLine != null) {
                            yearVisibleLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastVisibleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastVisibleLine != null) {
                            shoutcastVisibleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastVisibleLine != null) {
                            shoutcastVisibleLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionVisibleLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionVisibleLine != null) {
                            descriptionVisibleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout, once the description
                            // text has a height; trackInfoScrollY is 0 for a new track and the
                            // saved offset after recreation.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionVisibleLine != null) {
                            descriptionVisibleLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case Constants.DIALOG_GET_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are queried by URI through TrackInfoLoader; a URI matching
                    // lastBadHtml gets empty info shown straight away.
                    if (item.type.isLiveStream()) {
                        // Only query the stream again if its page did not fail before.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            final TrackInfoLoader.LoadCallback listener = new TrackInfoResultListener(this, item);
                            TrackInfoLoader loader = new TrackInfoLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoListener listener = new Audio447114TrackInfoCallback(this, item);
                        // Assets are opened by path, prefixed with the playlist folder when it is
                        // non-empty: folder music with uri a.mp3 opens music/a.mp3. Other items go
                        // to FileInfoTask by URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String itemUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    itemUri = folder + "/" + itemUri;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(itemUri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, the progress dialog is removed after it has been
                    // shown, and unable_to_get_track_info is toasted.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Completion path for a fetch, called from the result listeners. Fetch state is cleared first
     * so a new request may start; the dialog swap is posted to the main-thread handler, and
     * showingTrackInfo is set before showDialog because onPrepareDialog fills the views only when
     * it is true.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // clear old data before allowing a new Getting Track Info operation
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Constants.DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Constants.DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the fetch state without showing anything, leaving the next request free to start.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Makes the next info dialog open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Empty: showDialog(DIALOG_SHOW_TRACK_INFO) fills the views in onPrepareDialog.
     */
    void updateTrackInfoViews() {
    }

    /**
     * Fills the dialog texts from the item and the fetched info. Artist, album and year are set
     * empty so those sections stay hidden, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        // TrackInfo.empty() is compared by identity and handled like null. For example, title
        // "Radio" with song "Tune" becomes "Radio", a blank line, then "Tune". A nonzero
        // status reads as online.
        if (info != null && info != TrackInfo.empty()) {
            // The stream status block is five lines joined by the platform line separator: online
            // or offline, current and unique listeners, peak, maximum, then bitrate.
            String separator = System.getProperty("line.separator");
            if (info.getTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + separator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, pins the share item to the toolbar or removes it, and keeps
        // the refresh item only when needRefreshAction is set; a spinner requested earlier is
        // started now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode submenu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries matching the current modes: shuffle maps SEQUENTIAL to off
        // and anything else to on, and repeat is off unless it is ONE_TRACK or ALL_TRACKS.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subitem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        // Repeat mode submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles options items; a result of false passes the item on to the superclass through
        // the final return.
        boolean result = true;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back once
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the current item's address for URL items; text Song on
                // URL item u gives the listening_to string for Song, a space, then u. Without a
                // service track the local current item is used.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0) {
                        if (!currentTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, currentTitle);
                        }
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlaying = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(nowPlaying);
                }
                // Empty text falls back to listening_to with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameResolver.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
                // Shuffle choices return false so the superclass also sees them; the mode is
                // applied without a toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise the item is passed
                // on.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioCommand = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioCommand);
                }
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Routes the transport buttons by view id; with audioService null the play, pause and stop
        // buttons do nothing.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service and starts the playlist's
                    // current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent audioCommand = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    audioCommand.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioCommand.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                    startService(audioCommand);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioCommand = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(audioCommand);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioCommand = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioCommand);
                }
            } else if (id == R.id.prev) {
                // Prev and next act on the service only when it plays this playlist; otherwise
                // they just move the local current index and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent audioCommand = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());
                    startService(audioCommand);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent audioCommand = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(audioCommand);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    /**
     * The saved preference wins; the playlist, the service and then SEQUENTIAL are used only when
     * getSavedShuffleMode returns null, which happens only when getPrefs returns null, since the
     * saved lookup defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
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

    /**
     * Same precedence as getShuffleMode: saved preference, then playlist, service and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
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

    /**
     * The stored text must be a ShuffleMode constant name; setShuffleMode writes name(), and
     * valueOf throws IllegalArgumentException for any other text.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedModeText = prefs.getString(Constants.SHUFFLE_MODE_PREFS_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(savedModeText);
        }
        return result;
    }

    /**
     * Reads the repeat mode under REPEAT_MODE_PREFS_KEY, defaulting to OFF; the stored name is
     * parsed with valueOf like the shuffle mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedModeText = prefs.getString(Constants.REPEAT_MODE_PREFS_KEY,
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(savedModeText);
        }
        return result;
    }

    /**
     * Preference file named AUDIO_ACTIVITY_PREFS, holding the shuffle and repeat modes; distinct
     * from the getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(Constants.AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, persists the mode and shows an optional toast. Turning shuffle off only changes
     * the mode field; no order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the shuffle mode in the stored playlist copy.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            // If enabling shuffle mode, shuffle the service's list
            // only if it is not the same list as the stored copy.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the local instance, the local shuffle above already
                // reordered it, hasSameOrder is true and it is not shuffled a second time.
                boolean playingThis = playlist != null ? p.hasSameOrder(playlist) : false;
                if (!playingThis) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Constants.SHUFFLE_MODE_PREFS_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active tint; every other mode resets the icon
     * and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the repeat mode in the service if it is running.
        if (audioService != null) {
            // The service takes the mode through setRepeatMode and the local playlist through its
            // field; the mode is then persisted and an optional toast shown.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Constants.REPEAT_MODE_PREFS_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon; OFF is tinted
     * inactive and both repeat modes active, with the final setColorFilter deciding the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are dropped; the single toast is created once with empty text and
        // then updated.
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

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view is found, so it can be saved and restored.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        // The view is looked up once and cached; a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Starts track index: the local current index is set first, then, if the adapter has an item
     * there and the service is connected, the playlist goes to the service with a PLAY command for
     * that index. With audioService null nothing is sent.
     */
    private void playTrack(int index) {
        // Get the audio item in the list and start playing it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent audioCommand = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            audioCommand.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", index);
            startService(audioCommand);
            // Clearing titleView makes the next title update look the view up again.
            titleView = null;
            // If the bound flag is off, the PLAY intent is reused to bind; otherwise the
            // now-playing area is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioCommand, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, valid index with an item, not a live
        // stream, and telephony for the ringtone type; each failure shows its own toast. On
        // success SetRingtoneService receives the item, playlist folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // No file to use.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // For ringtones, check phone availability.
                        boolean phoneAvailable = hasPhoneService();
                        if (phoneAvailable || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            // Phone is not available, cannot set ringtone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The storage where the ringtone is put is not mounted.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, and the callers pass only the three types handled.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service is connected and holds the same playlist as this screen; the
        // receivers, prev and next, and seeking are gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True when the cache service is bound and a file exists at its cache path for a non-empty
        // file name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same list.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Only a list that isSamePlaylist with the new one but does not match the current local playlist
        // keeps the service's position. If the service's list is a different list, this returns
        // early and the service keeps it.
        if (audioService != null && newPlaylist != null) {
            // Index recovery: when the service list has no current index (-1) or its entry no
            // longer matches the service's current item, that item is searched in the new list by
            // identity, then by URI, and set as current only if found; if it sits at row 5 of the
            // new list, index 5 is used. A still-matching index is applied unchanged.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied from the service unless the early return above was taken;
                // with no service playlist, the new list is handed over without it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateNowPlayingUi() {
        // Refreshes seek bar, times, title and buttons from the service. The seek bar is looked up
        // on every call because onStop clears it; when the service is not playing this playlist,
        // the controls are disabled and reset to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    // The title is pulled from the service only when no title view is cached yet,
                    // no title was set, or the placeholder is showing, so a title set by a
                    // broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String currentTitle = audioService.getNowPlayingText();
                        setTrackTitle(currentTitle);
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    int progress = 0;
                    String currentTimeText = "0:00";
                    if (currentPosition != -1) {
                        progress = currentPosition;
                        currentTimeText = TimeFormat.format(currentPosition);
                    }
                    seekBar.setProgress(progress);
                    setCurrentTimeText(currentTimeText);
                    totalTime = audioService.getDuration();
                    String totalTimeText = "0:00";
                    // A duration of -1 means unknown and is shown as 0:00.
                    if (totalTime != -1) {
                        totalTimeText = TimeFormat.format(totalTime);
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeking applies only to user drags and only while this playlist plays, while the
                // time label follows the thumb on any user drag with a service connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Mirrors AudioService broadcasts into the controls, ignoring all of them unless the service
     * plays this playlist. STATE_CHANGED drives buttons, blinking and time reset, POSITION_CHANGED
     * moves the bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the playlist in this activity is not the one playing, nothing
            // to do here.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateName = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.STATE");
                intent.getIntExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name, as valueOf parses it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (state) {
                    // Preparing shows the pause button and resets the time, so the controls react
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Initialize the time indicator.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the time indicator.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title to empty unless the placeholder is already
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blink; Preparing, Playing and Stopped stop it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the playing row's indicator updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.bramelio.lagump3letralirik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a real text arriving while the service is
                // stopped and a title is showing becomes empty, keeping the stopped display blank.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            } else if (!"com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bramelio.lagump3letralirik.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; TRACK_CHANGED needs no
                // handling here.
                String text = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Adopts playlists produced by the manager. LOADED and EXPANDED take the shared playlist,
     * reapply the saved modes, reconcile with the service and redraw; NOT_LOADED triggers an
     * expansion; ERROR stops the spinner for an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service with
                // the old list: true when the service has no playlist or holds the same one.
                boolean playingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio447114_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    // The saved modes override those stored with the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is sent back for saving through sharePlaylist.
                    sharePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion already asked the manager to save, so no sharePlaylist call follows
                // here; the spinner is stopped even when no playlist came back.
                boolean playingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio447114_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A local variable that shadows the statusText field; it holds a PlaylistStatus
                // name, not a title.
                String statusText = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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
            if (!"com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bramelio.lagump3letralirik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void stopBlinking() {
        // Acts only once currentTimeView is known; forcing it visible keeps the label from staying
        // hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playingSounds) {
        // Play is shown and pause hidden, or the reverse: pause appears only when playback is
        // running and the service plays this playlist.
        boolean show = playingSounds && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats a row for sharing as its title plus a parenthesised, comma-joined list of the
     * non-empty album, artist and year, with the address appended for URL items. Title Song, album
     * A and artist B gives Song (A, B); artist B alone gives Song (B). With no title the URI is
     * used alone, and the text is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;
                boolean hasAlbum = (albumText != null) && albumText.length() > 0;
                boolean hasArtist = (artistText != null) && artistText.length() > 0;
                boolean hasYear = (yearText != null) && yearText.length() > 0;
                String newTitle = itemTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    newTitle = newTitle + " (";
                    if (hasAlbum) {
                        newTitle = newTitle + albumText;
                        if (hasArtist) {
                            newTitle = newTitle + ", " + artistText;
                        }
                        if (hasYear) {
                            newTitle = newTitle + ", " + yearText;
                        }
                    } else if (hasArtist) {
                        newTitle = newTitle + artistText;
                        if (hasYear) {
                            newTitle = newTitle + ", " + yearText;
                        }
                    } else if (hasYear) {
                        newTitle = newTitle + yearText;
                    }
                    newTitle = newTitle + ")";
                }
                trackText = newTitle;
                if (item.isUrl()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + item.uri;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Keys, ids and request codes used across this activity; the values within each group must
     * stay distinct because switches dispatch on them.
     */
    static final class Constants {
        // Shared preferences keys
        static final String AUDIO_ACTIVITY_PREFS = "com.bramelio.lagump3letralirik." + "AudioActivity";
        /**
         * Keys inside the AUDIO_ACTIVITY_PREFS file; the stored values are enum constant names.
         */
        static final String SHUFFLE_MODE_PREFS_KEY = "PLAYLIST_MODE";
        static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
        /**
         * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the max age passed when loading the
         * saved playlist.
         */
        static final long ONE_DAY_IN_MILLISECS = 24L * 60L * 60L * 1000L;
        /**
         * File the manager loads and saves; PLAYLIST_FILENAME_3 is instead the name given to
         * playlists built here.
         */
        static final String PLAYLIST_FILENAME = "Audio447114_playlist.json";
        static final String PLAYLIST_FILENAME_3 = "Audio447114/playlist_4";

        /**
         * Marks the absence of a color for applyThemeColor and onToolbarSwatchReady.
         */
        static final int NO_COLOR = -1;

        /**
         * Managed dialog ids for onCreateDialog and onPrepareDialog.
         */
        static final int DIALOG_SHOW_TRACK_INFO = 2;
        static final int DIALOG_GET_TRACK_INFO = 3;

        /**
         * Permission request codes that onRequestPermissionsResult maps back to RingtoneManager
         * types; REQUEST_ID_WRITE_SETTINGS is the activity request code for the settings screen.
         */
        static final int REQUEST_ID_RINGTONE = 1;
        static final int REQUEST_ID_NOTIFICATION = 2;
        static final int REQUEST_ID_ALARM = 3;
        static final int REQUEST_ID_WRITE_SETTINGS = 50;

        // context menu groups
        static final int RINGTONE_GROUP = 1;
        /**
         * Context-menu group ids read in onContextItemSelected; the item id carries the row.
         */
        static final int NOTIFICATION_GROUP = 2;
        static final int ALARM_GROUP = 3;
        static final int SHARE_GROUP = 4;
        static final int TRACK_INFO_GROUP = 6;
        static final int DOWNLOAD_AND_PLAY_TRACK_GROUP = 11;
        static final int ENQUEUE_TRACK_GROUP = 12;
        static final int DEQUEUE_TRACK_GROUP = 13;
        static final int PLAY_GROUP = 14;
        static final int RESUME_GROUP = 15;
        static final int PAUSE_TRACK_GROUP = 16;
        static final int STOP_TRACK_GROUP = 17;
        static final int RELEASE_TRACK_GROUP = 18;
        static final int DELETE_TRACK_GROUP = 19;
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; it must be set before execute, as
         * doInBackground dereferences it.
         */
        Audio447114 activity;

        /**
         * Runs on a background thread and returns whether any cache entry changed. With a
         * connected AudioService it reconciles download flags, re-queues queued items, stops stale
         * playing marks and marks the current item; without one it only reconciles download flags.
         * Both loops check isCancelled between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this list.
                    // Otherwise AudioItem.empty() stands in, and isCurrent below is decided by
                    // item.isSameAs against it.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // Only items the cache service already tracks get their flags
                            // reconciled.
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag survives only while the cached file exists on
                                // disk. Otherwise the flag is cleared.
                                if (cacheItem.complete) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-enqueued only while NetworkState allows
                                // downloading. Live streams and non-downloadable items are never
                                // enqueued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track in this playlist is reset to
                                    // STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it unchanged through continue.
                            if (playingThis && isCurrent) {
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
                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only completeness is reconciled; continue skips items
                    // whose flags already agree with the disk, so changed is set only after a real
                    // update.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; the list is redrawn only for an
            // uncancelled run that changed something while the recycler view exists.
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
