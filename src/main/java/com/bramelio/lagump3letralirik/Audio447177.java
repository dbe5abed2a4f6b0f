/*
 * Drives an audio playlist screen. It gets the playlist either by building it from resource arrays
 * or by asking a background playlist manager service, and shows it in a RecyclerView. Playback
 * runs through intents sent to a bound audio service, and the screen mirrors that service's state
 * in a seek bar, time texts, play/pause buttons and shuffle/repeat indicators. Receivers
 * registered in onStart and unregistered in onStop bring playlist-manager, playback and
 * ringtone-service broadcasts back into the UI, and the service connections fill audioService and
 * cacheService, which most methods treat as possibly null. A long-press menu offers sounds,
 * sharing, caching and a track-info flow built on dialogs 2 and 3, whose state survives recreation
 * through the saved instance bundle.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Serves as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener. A tap on a row reaches onItemClick, and a long press reaches
 * onCreateItemContextMenu with the row position, which later comes back as the menu item id in
 * onContextItemSelected.
 */
public class Audio447177 extends AndromoActivity
                          implements View.OnClickListener,
                                     PlaylistAdapter.ItemClickListener,
                                     PlaylistAdapter.ItemContextMenuListener {

    /** static flag, never read */
    private static boolean defaultEnabled = true;

    /** helper for detecting parent activity at runtime */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper ();

    /** playlist manager receiver class */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
         * field playlist and is pushed to the adapter and the service, a missing saved playlist
         * starts an expansion from resources, and an expansion error stops the refresh progress.
         * Only the action and, for errors, a status name are read from the intent; the list itself
         * comes from the manager's static current playlist.
         */
        @Override
        public void onReceive(@NonNull final Context context,
                              @NonNull final Intent intent) {
            @NonNull final String action = intent.getAction ();
            // Loaded from the saved file: the new list is adopted, written back through
            // savePlaylist, and the player UI is redrawn, because the service may now be playing
            // this list.
            if ("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service either has no playlist or is playing this one
                boolean serviceUsesPlaylist = audioService != null
                                    && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before playlist is replaced. The loaded copy thus takes the
                // current choice (the stored preference, or the old playlist's modes when none is
                // stored) instead of whatever modes the file held.
                @NonNull final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                @NonNull final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // Null means the manager holds no playlist; then nothing changes and the old list
                // stays on screen.
                @Nullable final Playlist loadedPlaylist = Audio447177_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // syncServicePlaylist must run after playlist is assigned, because it compares
                    // the service's list with the field playlist when deciding whether to look for
                    // the current track.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The indicators are redrawn from getShuffleMode and getRepeatMode, which now
                    // agree with the modes just copied onto the loaded list.
                    updateModeIndicators();
                    // Tell playlist manager to (resave) the loaded playlist
                    savePlaylist();

                    // When the service was on the old copy or had none, it is given the loaded
                    // list even if syncServicePlaylist returned early. startPosition is reset
                    // along with it.
                    if (serviceUsesPlaylist) {
                        // Tell playback service that this playlist has changed
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    shouldUpdatePlayerUi();
                    // updatePlayerUi re-reads the service for the seek bar range, position, times
                    // and title; when another playlist is playing it resets the controls to the
                    // no-track state.
                    updatePlayerUi();
                    checkProgressViews();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused track of this list makes the current-time text blink, matching
                        // what the Paused state broadcast does in AudioServiceReceiver.
                        startBlink();
                    }
                    syncCacheState();
                }
            } else if ("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so expandPlaylist rebuilds the list from the
                // track resource arrays and starts the refresh progress.
                expandPlaylist ();
            } else if ("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, with two differences: no save is requested
                // here, since expandPlaylist already asked the manager to save after expanding,
                // and the player UI is not redrawn.
                boolean serviceUsesPlaylist = audioService != null
                                    && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist));
                @NonNull final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                @NonNull final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                @Nullable final Playlist loadedPlaylist = Audio447177_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (serviceUsesPlaylist) {
                        // Tell playback service that this playlist has changed
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    syncCacheState();
                }

                // The refresh progress is stopped even when no playlist came back, so the spinner
                // ends once the expansion has finished either way.
                hideRefreshAction ();
            } else if ("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; valueOf throws
                // IllegalArgumentException for a name that PlaylistStatus does not define.
                @Nullable
                final String statusString = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    @NonNull
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion failure needs handling here, to stop the refresh progress
                    // that expandPlaylist started; other statuses are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** audio service receiver class */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies playback broadcasts from the audio service to the controls. State changes switch
         * buttons, blinking and title; position changes move the seek bar and time; text changes
         * update the title; errors show their message.
         */
        @Override
        public void onReceive(@NonNull final Context context,
                              @NonNull final Intent intent) {
            @NonNull final String action = intent.getAction();

            // Broadcasts are dropped while the service plays some other playlist, so playback of
            // another list does not change these controls through this receiver.
            if (isPlayingPlaylist() == false) {
                return;
            }

            if ("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED".equals (action)) {
                @NonNull final String state =
                        intent.getStringExtra("com.bramelio.lagump3letralirik.extra.STATE");
                intent.getIntExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold an exact PlaybackState name; a missing extra
                // gives a null name, and valueOf then throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops any blink and rewinds the seek bar
                    // and time to zero, so the previous track's position is not shown while the
                    // new one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Update time info indicators
                        setCurrentTimeText ("0:00");
                        break;
                    // On Stopped the title is blanked unless it already reads the no-track text,
                    // which is kept; a null statusText leaves the title untouched.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing stops any blink left over from a pause and redraws the whole player,
                    // which also schedules progressUpdater for the once-a-second position updates.
                    case Playing:
                        shouldUpdatePlayerUi();
                        updatePlayerUi ();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the current time until a Playing,
                    // Preparing or Stopped broadcast stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // For track ends, the list position will be changing too...
                @Nullable final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state broadcast, whether or not the state matched
                // one of the cases above.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED".equals (action)) {
                // seekBar is null after onStop until updatePlayerUi looks it up again, and the
                // position is dropped in that window.
                if (seekBar == null) {
                    checkProgressViews();
                    return;
                }
                // The position is applied unchanged to the seek bar, whose maximum updatePlayerUi
                // set from getDuration, so both values must be in the same unit.
                int position = intent.getIntExtra ("com.bramelio.lagump3letralirik.extra.SEEK_POSITION", 0);
                seekBar.setProgress (position);
                setCurrentTimeText(TimeFormat.format(position));
            } else if ("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlaying();
                // Fill track info indicator, eg, with up-to-date Shoutcast metadata
                String text = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. Non-empty text is blanked while the
                // service is stopped and the title does not already read no-track. For example,
                // with state Stopped and title "Song A", the text "Song B" results in an empty
                // title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && statusText.equals(getString(R.string.no_track)) == false) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED".equals(action)) {
                // no-op
            } else if ("com.bramelio.lagump3letralirik.broadcast.ERROR".equals(action)) {
                // Only a present error message replaces the title; an error broadcast without one
                // leaves the title as it is.
                @Nullable final String errorMessage =
                        intent.getStringExtra("com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** audio cache service receiver class */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Any broadcast delivered here, whatever its action, just runs the cache hook.
         */
        @Override
        public void onReceive(@NonNull final Context context,
                              @NonNull final Intent intent) {
            syncCacheState();
        }
    }

    /** AudioService service connection class */
    private ServiceConnection audioConnection =
        new ServiceConnection () {
            // Runs once the bind from onStart or playTrack completes. It stores the service,
            // redraws the player, and reconciles the two playlists before running any auto-play
            // request that arrived before the service was bound.
            @Override
            public void onServiceConnected (@NonNull ComponentName className, @NonNull IBinder service) {
                // The binder exposes the service through serviceReference, and the result is still
                // null-checked in the steps below.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                updatePlayerUi();
                checkProgressViews();
                if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
                // Reconciling needs both a local playlist and the service; when the playlist has
                // not loaded yet, PlaylistManagerReceiver hands it to the service later.
                if (playlist != null && audioService != null) {
                    @Nullable final Playlist serviceplaylist = audioService.getPlaylist();
                    // A non-empty service playlist that isSamePlaylist matches wins: the activity
                    // adopts the service's instance, so both share one current index and state. A
                    // non-empty service playlist that does not match is left in place, so playback
                    // of that other list continues.
                    if (serviceplaylist != null && serviceplaylist.size() != 0) {
                        if (playlist.isSamePlaylist(serviceplaylist)) {
                            playlist = serviceplaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(syncCacheState());
                            syncCacheState();
                            @Nullable
                            final PlaylistAdapter adapter = (PlaylistAdapter)
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceplaylist);
                            }
                        }
                    } else {
                        // An empty or missing service playlist is replaced by the local one, so
                        // the play buttons have a list to act on.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(syncCacheState());
                    }
                    syncCacheState();
                    // A track index from the launching intent is played once and then reset to -1,
                    // so a later reconnect does not replay it; otherwise a pending auto-play
                    // starts at track 0.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                updateModeIndicators();
            }

            // Only the bound flag is cleared. audioService keeps its last value, so code after a
            // disconnect still sees a non-null reference until onDestroy clears it.
            @Override
            public void onServiceDisconnected (@NonNull ComponentName className) {
                serviceBound = false;
            }
        };

    /** AudioCacheService service connection class */
    private ServiceConnection cacheConnection =
        new ServiceConnection () {
            // Stores the cache service and sets its current file. It then merges this activity's
            // own cache file through loadAndMerge and runs the cache hook.
            @Override
            public void onServiceConnected (@NonNull ComponentName className, @NonNull IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                cacheService.setCurrentFile ("audio_cache.dat");
                cacheService.loadAndMerge ("Audio447177_cache.dat");
                syncCacheState();
            }

            // Clears the bound flag and the loader reference; cacheService itself keeps its last
            // value.
            @Override
            public void onServiceDisconnected (@NonNull ComponentName className) {
                cacheBound = false;
                loader = null;
                syncCacheState();
            }
        };

    /** blink timer */
    private BlinkTimer blinkTimer =
        new BlinkTimer (new Runnable () {
            // Each tick flips currentTimeView between visible and invisible, with the tick rate
            // set inside BlinkTimer; nothing happens until the view has been looked up.
            @Override
            public void run () {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = ! blinkVisible;
                }
            }
        });

    /** progress-updater runnable */
    private Runnable progressUpdater =
        new Runnable () {
            // Moves the seek bar and current-time text to the service position. It reposts itself
            // on the seek bar every 1000 ms while the service is playing, so the loop ends by
            // itself on pause or stop.
            @Override
            public void run () {
                if (audioService == null) {
                    return;
                }
                if (seekBar == null) {
                    checkProgressViews();
                    return;
                }
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position; setProgress clamps it to the
                // bar's minimum, and the time reads 0:00.
                if (position != -1) {
                    seekBar.setProgress (position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress (position);
                    setCurrentTimeText("0:00");
                }
                // Schedule an update if necessary.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed (progressUpdater, 1000);
                }
            }
        };

    /** current playlist */
    private Playlist playlist;

    /** current cache loader */
    private CacheLoadTask loader;

    /** resource id resolved by AppNameResolver */
    int accentColor = -1;
    /** Request type for storage permission request */
    private int pendingRequestType = -1;
    /** Request value for storage permission request */
    private int pendingRequestValue = -1;
    /** toast reused for short messages */
    private Toast toast = null;
    /** active tint for standard View backgrounds */
    private int activeTint = -536870913;
    /** default tint for standard View backgrounds */
    private int defaultTint = -536870913;
    /** player type */
    private PlayerType playerType = PlayerType.STREAM;

    /** AudioService handle */
    private AudioService audioService;
    /** AudioCacheService handle */
    private AudioCacheService cacheService;
    /** whether audio service is bound */
    private boolean serviceBound = false;
    /** whether audio service bound requested */
    private boolean serviceBindRequested = false;
    /** whether audio cache service is bound */
    private boolean cacheBound;

    /** audio service receiver */
    private AudioServiceReceiver audioServiceReceiver;
    /** playlist manager receiver */
    private PlaylistManagerReceiver playlistReceiver;
    /** ring tone setting service receiver */
    private SetRingtoneReceiver ringtoneReceiver;

    /** local broadcast manager reference */
    private LocalBroadcastManager localBroadcasts;

    /** cache sync task */
    private CacheSyncTask syncTask;

    /** whether ringtone setting is enabled */
    private boolean ringtoneEnabled = true;
    /** whether notification setting is enabled */
    private boolean notificationEnabled = true;
    /** whether alarm setting is enabled */
    private boolean alarmEnabled = true;
    /** whether sharing is enabled */
    private boolean shareEnabled = true;
    /** whether to show Share action */
    private boolean showShareAction = true;

    /** visible text of current playlist position */
    private String statusText;
    /** whether is playlist is expandable by PlaylistManager */
    private boolean playlistExpandable;

    /** whether to defer starting progress-spinner until action is ready */
    private boolean progressWhenReady;
    /** whether activity needs a refresh button */
    private boolean needRefresh;

    /** toggle for blinking display */
    private boolean blinkVisible = false;

    /** current track title view for standalone version */
    private TextView trackTitleView;
    /** current position seekbar */
    private SeekBar seekBar;
    /** current time view */
    private TextView currentTimeView;
    /** total time view */
    private TextView totalTimeView;
    /** 'play' button */
    private ImageButton playButton;
    /** 'pause' button */
    private ImageButton pauseButton;

    /** handler for posting to the UI thread */
    private final Handler mHandler = new Handler ();

    /** view for recycler updates */
    protected RecyclerView recyclerView;
    /** layout manager for recycler */
    protected LinearLayoutManager layoutManager;

    /** display rotation at creation */
    private int lastRotation = -1;
    /** auto-play track index */
    private int autoPlayTrack = -1;
    /** auto-play pending flag */
    private boolean autoPlayPending;

    /** options-menu item for refresh state (spinning) indicator */
    private MenuItem refreshItem;

    /** whether a non-configuration instance is being retained */
    private boolean retainingInstance;

    /** toolbar color */
    private int toolbarColor;

    /** track info dialog content view */
    private View trackInfoView;
    /** scroll position of the track info dialog */
    int trackInfoScrollY;
    /** track info texts */
    String trackInfoTitle;
    /**
     * These texts, with trackInfoTitle, are what onPrepareDialog shows in dialog 2 and what
     * onSaveInstanceState writes to the bundle; a null or empty text hides its section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** item whose track info is being fetched */
    AudioItem pendingItem;
    /** running track info task */
    TrackInfoTask infoTask;
    /** last page that could not be read */
    volatile String lastBadHtml;
    /** whether the track info dialog is showing */
    boolean showingTrackInfo;

    /** cache sync task */
    final class CacheSyncTask extends AsyncTask {
        /** backreference to outer activity  */
        Audio447177 activity;

        /**
         * Walks the playlist on a background thread and brings each cache entry in line with the
         * files on disk and with playback. Entries whose file is gone lose their complete mark,
         * finished downloads are settled, queued downloads restart when allowed, and the current
         * track gets its live state. The returned flag decides in onPostExecute whether rows are
         * redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // Download permission is read once before the loop, so every queued item in this
                // pass sees the same answer.
                final boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean nowplaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, nowPlaying is the empty item and
                    // nowplaylist is false. No track then gets a live state, and every PLAYING or
                    // STREAMING mark is turned to STOPPED.
                    @Nullable AudioItem nowPlaying = nowplaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each step, so a cancel from onStop ends the walk
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        @Nullable final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String path = track.uri;
                            final boolean isCurrent = track.isSameAs(nowPlaying);
                            if (activity.cacheService.containsItem(path)) {
                                final CacheItem item = activity.cacheService.getItem(path);
                                // A complete entry whose cached file no longer exists is marked
                                // incomplete.
                                if (item.complete) {
                                    // Is file still there?
                                    if (!activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemComplete(path, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked complete is settled by
                                    // checking the disk: it becomes complete when the file exists,
                                    // and goes back to NONE when it does not.
                                    if (activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemComplete(path, true);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // Queued downloads restart only when downloads are allowed and the
                                // track is downloadable and not live; otherwise the entry stays
                                // QUEUED.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    // Restart a queued download
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!nowplaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on any track that is not the
                                    // service's current track of this list is stale and becomes
                                    // STOPPED.
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When the service is stopped,
                            // continue skips the state write, so the track keeps whatever the
                            // steps above left.
                            if (nowplaylist && isCurrent) {
                                final CacheItem.CacheState newState;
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
                                activity.cacheService.setItemState(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and playback states
                    // are left as they are.
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        @Nullable final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String path = track.uri;
                            if (activity.cacheService.containsItem(path)) {
                                final CacheItem item = activity.cacheService.getItem(path);
                                if (item.complete) {
                                    if (activity.isCachedFileAvailable(item.fileName)) {
                                        // A complete entry whose file is present needs no change
                                        // and does not set the changed flag.
                                        continue;
                                    }
                                    activity.cacheService.setItemComplete(path, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemComplete(path, true);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // changed is boxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
            // no-op
        }

        /**
         * Runs on the UI thread. Rows are redrawn only when the pass finished uncancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if (isCancelled() == false && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the toolbar colors once they are known, with -1 meaning a color is not available.
     * The controls strip takes the toolbar color, and applyThemeColors handles an accent of -1 by
     * reading the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Apply color theme to activity views
     * @param hotColor hot color to match toolbar, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int hotColor) {
        // With no hot color, the toolbar theme's control color becomes the active tint. When the
        // theme has no toolbar_theme attribute, activeTint keeps its previous value, which on the
        // first call is its field initializer.
        if (hotColor == -1) {
            int attrResID =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrResID != 0) {
                hotColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, attrResID));
                activeTint = hotColor;
            }
        } else {
            activeTint = hotColor;
        }
        // The inactive tint starts equal to the active one and is replaced by the theme's inactive
        // variant when toolbar_theme exists; without that attribute both tints stay equal.
        defaultTint = activeTint;
        int attrResID =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrResID != 0) {
            defaultTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, attrResID), activeTint);
        }
        // Play, pause, prev, next and the title and time texts take the active tint. The shuffle
        // and repeat indicators start in the inactive tint until updateModeIndicators picks a tint
        // per mode.
        @Nullable final ImageView playImage = (ImageView) findViewById (R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        @Nullable final ImageView pauseImage = (ImageView) findViewById (R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        @Nullable final TextView statusView = (TextView) findViewById (R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(activeTint);
        }
        @Nullable final TextView timeCurrentView = (TextView) findViewById (R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeTint);
        }
        @Nullable final ImageView prevImage = (ImageView) findViewById (R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeTint,
                    PorterDuff.Mode.SRC_IN);
        }
        @Nullable final ImageView nextImage = (ImageView) findViewById (R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeTint,
                    PorterDuff.Mode.SRC_IN);
        }
        @Nullable final ImageView shuffleButton = (ImageView) findViewById (R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        @Nullable final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        @Nullable final TextView timeTotalView = (TextView) findViewById (R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeTint);
        }
    }

    /**
     * Builds the two managed dialogs of the track-info flow: id 3 is an indeterminate progress
     * dialog shown while information is fetched, and id 2 shows the information. Content is filled
     * in onPrepareDialog, because a managed dialog is created once and then prepared on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;
        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from (this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its child views; dialog content is inflated without a parent.
                trackInfoView =
                    inflater.inflate (R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(@NonNull DialogInterface dialog, int which) {
                                        // Clearing showingTrackInfo on OK or cancel stops
                                        // onSaveInstanceState from recording the dialog as open,
                                        // and makes onPrepareDialog skip filling it.
                                        showingTrackInfo = false;
                                    }
                                })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(@NonNull DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                            .create();
                break;
            case 3:
                // Progress dialog while track info is fetched
                result = new ProgressDialog(this);
                ((ProgressDialog) result)
                    .setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) result).setIndeterminate (true);
                ((ProgressDialog) result)
                    .setOnCancelListener (new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(@NonNull DialogInterface dialog) {
                            // Cancelling the progress dialog cancels the running fetch and removes
                            // dialog 3, so the next request creates a fresh dialog and
                            // onPrepareDialog starts a new fetch. Nothing is done when no task is
                            // running.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog (3);
                            }
                        }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * fetch for pendingItem. Dialog 2 is filled only while showingTrackInfo is set and its view
     * exists.
     */
    @Override
    protected void onPrepareDialog(final int id, @Nullable final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo == false || trackInfoView == null) {
                return;
            }
            @Nullable TextView titleText =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title falls back to the track_has_no_title text.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            @Nullable View artistHeading =
                trackInfoView.findViewById (R.id.artist_heading);
            @Nullable View artistLine =
                trackInfoView.findViewById (R.id.artist_line);
            @Nullable TextView artistText =
                (TextView) trackInfoView.findViewById (R.id.artist_text);
            // Each optional section (artist, then album, year, stream information and description)
            // is shown with its heading and rule only when its text is non-empty. Otherwise it is
            // set to GONE, so an empty heading takes no space.
            if (trackInfoArtist != null  && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility (View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility (View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility (View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility (View.GONE);
                }
            }
            @Nullable View albumHeading =
                trackInfoView.findViewById (R.id.album_heading);
            @Nullable View albumLine =
                trackInfoView.findViewById (R.id.album_line);
            @Nullable TextView albumText =
                (TextView) trackInfoView.findViewById (R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length () > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility (View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility (View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility (View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility (View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility (View.GONE);
                }
            }
            @Nullable View yearHeading =
                trackInfoView.findViewById (R.id.year_heading);
            @Nullable View yearLine =
                trackInfoView.findViewById (R.id.year_line);
            @Nullable TextView yearText =
                (TextView) trackInfoView.findViewById (R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility (View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility (View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility (View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility (View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility (View.GONE);
                }
            }
            @Nullable View shoutcastHeading =
                trackInfoView.findViewById (R.id.shoutcast_heading);
            @Nullable View shoutcastLine =
                trackInfoView.findViewById (R.id.shoutcast_line);
            @Nullable TextView shoutcastText =
                (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility (View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility (View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility (View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility (View.GONE);
                }
            }
            @Nullable View descriptionHeading =
                trackInfoView.findViewById (R.id.description_heading);
            @Nullable View descriptionLine =
                trackInfoView.findViewById (R.id.description_line);
            @Nullable TextView descriptionText =
                (TextView) trackInfoView.findViewById (R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length () > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility (View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position once laid out
                    final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog's views are laid out
                        // and the saved offset has content to move within.
                        scrollView.post (new Runnable () {
                            @Override
                            public void run () {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility (View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility (View.GONE);
                }
            }
        } else if (id == 3) {
            // Each time dialog 3 is shown, the fetch for pendingItem starts. Every path ends in
            // dialog 2, or in removing dialog 3 with a failure toast when no item is pending.
            final AudioItem item =
                    pendingItem;
            // A live stream fetches stream metadata unless its uri equals lastBadHtml, the last
            // page that could not be read. In that case the dialog opens at once with empty
            // information instead of trying the same page again.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        pendingItem = item;
                        // Try to get the stream info
                        final TrackInfoLoader.LoadCallback listener = new Audio447177StreamInfoListener(this, item);
                        final TrackInfoLoader trackLoader =
                            new TrackInfoLoader(listener);
                        infoTask = trackLoader;
                        trackLoader.execute (new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item,
                            TrackInfo.empty());
                    return;
                }
                pendingItem = item;
                final TrackInfoListener listener = new Audio447177TagInfoListener(this, item);
                // Asset tracks are read through a file descriptor, with the playlist folder joined
                // in front of the uri. For example, folder "songs" and uri "a.mp3" give
                // "songs/a.mp3", while a null or empty folder leaves "a.mp3".
                if (item.isAsset()) {
                    final AssetInfoTask assetLoader = new AssetInfoTask(listener);
                    infoTask = assetLoader;
                    try {
                        String folder = playlist != null ? playlist.folder : null;
                        String asset = folder != null && !"".equals(folder)
                                ? folder + "/" + item.uri
                                : item.uri;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed. The task and item are then cleared and the failure is
                        // reported through a posted Audio447177TrackInfoFailure.
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                        return;
                    } catch (final IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (mHandler != null) {
                            mHandler.post(new Audio447177TrackInfoFailure(this, item));
                        }
                        return;
                    }
                }
                // Any other item is passed as a path to FileInfoTask with the same tag listener.
                final FileInfoTask fileLoader = new FileInfoTask(listener);
                infoTask = fileLoader;
                fileLoader.execute(new String[]{item.uri});
                return;
            }
            if (mHandler != null) {
                mHandler.post(new Audio447177TrackInfoDismiss(this));
            }
        }
    }

    /**
     * Fill the track info texts from an item and its stream metadata
     * @param item current item
     * @param meta associated remote metadata object or null
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo meta) {
        // Fills the dialog texts from an item and optional stream metadata. Only the title, stream
        // section and description carry content; artist, album and year are set empty, so
        // onPrepareDialog hides them.
        String info;
        // TrackInfo.empty() is compared by identity, so only that shared instance counts as no
        // metadata.
        if (meta != null && meta != TrackInfo.empty()) {
            @NonNull final String lineSeparator =
                    System.getProperty("line.separator");
            // With a metadata title, the item title and the stream title are joined by two line
            // separators, for example "Radio One", a blank line, then "Song A"; otherwise the item
            // title is used alone.
            trackInfoTitle = meta.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + meta.getTitle()
                    : item.title;
            // The stream section has five lines: online or offline (by whether status is
            // non-zero), current and unique listeners, peak, maximum, and bitrate, each formatted
            // by its string resource.
            info = getString(meta.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, meta.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, meta.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, meta.bitrate);
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Save current item info and show dialog
     * @param item current item
     * @param meta associated remote metadata object or null
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo meta) {
        // Clears the fetch state at once, then posts the dialog switch through mHandler, which was
        // created with the activity. A task callback arriving on another thread therefore still
        // reaches the dialogs on the handler's thread.
        infoTask = null;
        pendingItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed, so a later fetch builds a fresh
                    // progress dialog. The scroll resets for the new content, and showingTrackInfo
                    // must be set before showDialog for onPrepareDialog to fill the views.
                    removeDialog (3);
                    fillTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * See whether we are requesting the same page we were given last time
     * @param html the requested page
     * @return true if we should proceed, false if we should not
     */
    private boolean differsFromLastHtml(final String html) {
        // True only for a non-null page that differs from lastBadHtml: with lastBadHtml "a", "b"
        // gives true, "a" gives false, and null gives false.
        return html != null
                       && html.equals(lastBadHtml) == false;
    }

    // Hooks for the track-info callbacks Audio447177StreamInfoListener, Audio447177TagInfoListener,
    // Audio447177TrackInfoFailure and Audio447177TrackInfoDismiss.
    void clearTrackInfo() {
        // Drops the running task and the item it serves, leaving nothing for onSaveInstanceState
        // to restart.
        infoTask = null;
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        // A fresh dialog starts at the top of its text.
        trackInfoScrollY = 0;
    }

    void updateTrackInfoViews() {
        // showDialog(2) fills the views again in onPrepareDialog.
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as its item. onCreate restores it into pendingItem, and
        // when the managed dialogs come back, preparing dialog 3 starts the fetch again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            @Nullable View scrollView =
                trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);
        // The refresh and expansion flags are saved so that onCreate skips recomputing them after
        // recreation, and onCreateOptionsMenu can start a deferred spinner again.
        outState.putBoolean ("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean ("NeedRefreshAction", needRefresh);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Nothing extra is read here; onCreate restores the fields from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(@NonNull ContextMenu menu, int position) {
        // Builds the long-press menu for a row. Each item stores the row position as its id and
        // picks its action by group id: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. onContextItemSelected decodes both.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        final AudioItem item =
                playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Show track info item
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone choice appears only when ringtone setting is enabled and hasTelephony
        // reports a phone-capable device.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Result of the Write Settings permission request
        if (requestCode == 50) {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsThenSetSound. If the permission is now granted and a choice is
            // still pending, the storage step follows; otherwise the pending choice is dropped.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestValue != -1) {
                    requestStorageThenSetSound(pendingRequestType, pendingRequestValue);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // The item id is the playlist position stored when the menu was built, and the group id
        // names the action; an id of -1 carries no position and goes to the base class.
        final int id = item.getItemId();
        if (id != -1) {
            int groupid = item.getGroupId ();
            switch (groupid) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound needs two permissions in order: write-settings first
                        // through the system settings screen, then storage at runtime.
                        // requestStorageThenSetSound finishes the job once both are held.
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, id);
                        } else {
                            requestWriteSettingsThenSetSound(1, id);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, id);
                        } else {
                            requestWriteSettingsThenSetSound(2, id);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, id);
                        } else {
                            requestWriteSettingsThenSetSound(3, id);
                        }
                    }
                    break;
                case 4:
                    // Share the track
                    if (shareEnabled) {
                        @Nullable Intent intent = null;
                        if (playlist != null) {
                            @Nullable AudioItem item2 =
                                    playlist.getItem(id);
                            if (item2 != null) {
                                // The share text is the listening_to text for the selected item,
                                // with the app-name text as a fallback when it comes out empty.
                                String shareText = buildNowPlayingText(item2);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNameResolver.getName(Audio447177.this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                              Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: {
                    // Show track info dialog
                    if (playlist != null) {
                        @Nullable AudioItem item2 =
                                playlist.getItem (id);
                        if (item2 != null) {
                            // pendingItem is set before showDialog(3) because onPrepareDialog
                            // reads it to decide what to fetch.
                            pendingItem = item2;
                            showDialog (3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the track and play it when done
                    if (playlist == null) {
                        break;
                    }
                    @Nullable AudioItem item2 =
                            playlist.getItem(id);
                    // Only downloadable, non-live items can be cached; other items are ignored
                    // without a message.
                    if (item2 == null || item2.isDownloadable() == false || item2.type.isLiveStream()) {
                        break;
                    }

                    // A fresh request code keeps this PendingIntent distinct, since PendingIntents
                    // that differ only in their extras are otherwise treated as the same one.
                    final int requestCode = RequestCodes.next();

                    final Playlist nowPlaying = playlist;
                    final String name = item2.title;

                    // Intent sent to the audio service once the download is queued
                    final Intent onQueued = new Intent ("com.bramelio.lagump3letralirik.audio.action.PLAY", null,
                        Audio447177.this, AudioService.class);
                    // The play intent carries the track index, the player type, the playlist id,
                    // the manager's action prefix and, when present, the title.
                    onQueued.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", id);
                    onQueued.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                    if (nowPlaying != null) {
                        onQueued.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_ID", nowPlaying
                            .id);
                    }
                    onQueued.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio447177_PlaylistManager.getActionPrefix());
                    if (name != null && name.isEmpty() == false) {
                        onQueued.putExtra("com.bramelio.lagump3letralirik.extra.TITLE", name);
                    }
                    // A pending service intent that loads the saved playlist file travels inside
                    // the play intent, with its own request code.
                    final Intent loadImmediate =
                        Audio447177_PlaylistManager.createLoadIntent(Audio447177.this,
                            "Audio447177_playlist.json");
                    onQueued.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Audio447177.this,
                            RequestCodes.next(), loadImmediate, 0));

                    // Finally, the completion intent to send to cache service
                    @Nullable final PendingIntent onQueueEmpty =
                        PendingIntent.getService(Audio447177.this, requestCode, onQueued, 0);
                    // Without a PendingIntent nothing could be started later, so the user sees an
                    // error and no download is requested.
                    if (onQueueEmpty == null) {
                        Toast.makeText(Audio447177.this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                              .show();
                        break;
                    }

                    // Post request to cache track, play it when the download completes
                    if (cacheService != null) {
                        // With the cache service bound, the download is requested directly.
                        // Otherwise the same request goes as a DOWNLOAD intent carrying the uri,
                        // the autoplay flag and the pending play intent.
                        cacheService.download(item2.uri, false,
                            true, onQueueEmpty);
                    } else {
                        Intent cacheIntent =
                                new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item2.uri);
                        cacheIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY_INTENT", onQueueEmpty);
                        startService(cacheIntent);
                    }
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 12: {
                    // Download the track without playing it
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 == null) {
                        break;
                    }
                    // Same eligibility rule as download-and-play: live streams and
                    // non-downloadable items are skipped.
                    if (item2.isDownloadable() == false || item2.type.isLiveStream()) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.queueDownload(item2.uri);
                    } else {
                        Intent cacheIntent =
                                new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item2.uri);
                        cacheIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist == null || cacheService == null) {
                        break;
                    }
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                    break;
                }

                // Both groups play the track at the row position through playTrack, which also
                // binds the service when needed.
                case 14:
                case 15:
                    // Play track at position id.
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: {
                    // Pause play back if this is the current track in current playlist
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    // Pause applies only when this list is the service's list and the row is its
                    // current track; a pause chosen on any other row does nothing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) == false
                            || playlist.isCurrentIndex(id) == false) {
                        break;
                    }
                    // startPosition is zeroed and auto-resume turned off before the pause intent
                    // is sent, as playTrack also does before playing.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    @NonNull final Intent pause = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pause);
                    break;
                }
                case 17: {
                    // Stop play back if this is the current track in current playlist
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) == false
                            || playlist.isCurrentIndex(id) == false) {
                        break;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    @NonNull final Intent stop = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stop);
                    break;
                }
                case 18: {
                    // Rewind the track and reset its cached position
                    boolean dirty = false;
                    if (audioService != null && playlist != null) {
                        // On the current track of this list, the service seeks to 0 and the cached
                        // progress resets. On any other row only the cached progress resets, which
                        // needs the cache service. Rows are redrawn only when something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }
                            dirty = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            @Nullable final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the cached file
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        // Without the bound cache service, the delete goes out as a DELETE intent
                        // carrying the uri.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.bramelio.lagump3letralirik.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(item2.uri);
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups go to the base class. Every handled group returns true, even
                    // when its checks made it do nothing.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull final Menu menu) {
        @NonNull final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share action is forced into the toolbar with its icon; otherwise it is
        // removed.
        if (showShareAction) {
            @Nullable final MenuItem m = menu.findItem (R.id.share);
            if (m != null) {
                m.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (m != null) {
                    m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    m.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action exists. A progress request that
        // showRefreshAction deferred before the menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem (R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // consumed decides whether the base class also sees the item: true stops it there, false
        // lets super.onOptionsItemSelected run.
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Save position of first completely visible list item
                saveScrollState();

                // The scroll position is saved first, so refreshAdapter can put the list back once
                // the expanded playlist arrives.
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                                               Toast.LENGTH_LONG).show();
                break;
            }
            // Repeat choices need a playlist; without one the item is passed on to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    @NonNull final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    // Update service and playlist(s)
                    setRepeatMode(mode, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    @NonNull final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    // Update service and playlist(s)
                    setRepeatMode(mode, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    @NonNull final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    // Update service and playlist(s)
                    setRepeatMode(mode, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                @NonNull final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                // Update service and playlist(s)
                setShuffleMode(mode, null);
                // The shuffle choices are applied, yet consumed is set false, so the base class
                // also receives the item.
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                @NonNull final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                // Update service and playlist(s)
                setShuffleMode(mode, null);
                consumed = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Builds share text from the service's current track: the listening_to text for
                // its now-playing text (unless that is empty or the no-track text), then a space
                // and the uri for URL items. For example, "Song A" on a URL item gives the
                // listening_to text for "Song A", a space, and the item uri.
                if (audioService != null
                        && audioService.hasTrack ()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && nowPlayingText.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    @Nullable AudioItem currentItem =
                            audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the local current item is described by
                    // buildNowPlayingText; with neither, the app-name text is shared.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameResolver.getName(Audio447177.this, accentColor));
                }
                @NonNull final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                // Stop playing
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass())
                    );
                }
                break;
            }
            default:
                consumed = false;
                break;
        }

        return consumed
                    || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       // We obtain our local-broadcasts instance
       localBroadcasts = LocalBroadcastManager.getInstance (this);

        // The toolbar title comes from the same resource that getActivityTitleForAnalytics
        // returns.
        setToolbarTitle(R.string.Audio447177_activity_title);

        // Inflate the Music controls
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from a ViewStub. setInflatedId(-1), which is View.NO_ID,
        // leaves the inflated layout's own id in place, and the stub is hidden if inflation yields
        // nothing.
        if (controlStub != null) {
            // Specify the layout to inflate
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            // Check for failed inflation...
            @Nullable View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Wire up click handler for interpreting play/pause button clicks
        if (playButton == null) {
            // Buttons are looked up only when not yet cached, and each control routes its clicks
            // to onClick.
            playButton = (ImageButton)
                            findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener (this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)
                            findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener (this);
        }
        @Nullable final ImageButton prevButton =
                (ImageButton) findViewById (R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener (this);
        }
        @Nullable final ImageButton nextButton =
                (ImageButton) findViewById (R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        @Nullable final ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        @Nullable final ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to its items do not alter its own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager =
            new LinearLayoutManager (this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor holds the id from AppNameResolver.getAppNameResId, which is later passed to
        // AppNameResolver.getName for share texts.
        if (accentColor == -1) {
            accentColor = AppNameResolver.getAppNameResId(this);
        }

        // Re-instantiate any dialogs
        boolean gettingInfo = false;
        // After recreation the track-info and refresh state come back from the bundle. A saved
        // pending item sets gettingInfo, which changes the load age used below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }

        // Auto-play a track immediately as asked
        @Nullable final Intent intent = getIntent();
        // Auto-play is read from the intent only on a fresh start, so a rotation does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load playlist as an asynchronous background process
        if (Audio447177_PlaylistManager.isLoadingOrExpanding (this) == false) {
            // When the manager is idle, an expandable playlist turns on the refresh action and
            // loads the saved file. A fixed playlist is built right away from the resource arrays
            // and shown.
            playlistExpandable =
                Playlist.isExpandable (this,
                    R.array.Audio447177_track_types,
                    R.array.Audio447177_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is 1000 * 3600 * 24 = 86,400,000 ms (24 hours), or 0 while the
                // track-info dialog is open or its information is being fetched.
                loadPlaylist ((showingTrackInfo || gettingInfo)
                                 ? 0
                                 : 1000 * 3600 * 24);  // 24 hours
            } else {
                // The fixed playlist is built synchronously from four parallel resource arrays and
                // takes the current shuffle and repeat modes; refreshAdapter then shows it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio447177/playlist_10";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio447177_track_files,
                        R.array.Audio447177_track_titles,
                        R.array.Audio447177_track_descriptions,
                        R.array.Audio447177_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent and
            // PlaylistManagerReceiver picks up the outcome. The flags are computed only on a fresh
            // start, because after recreation they came from the bundle.
            if (savedInstanceState == null) {
                // PlaylistManager is taking care of business
                playlistExpandable =
                    Playlist.isExpandable (this,
                        R.array.Audio447177_track_types,
                        R.array.Audio447177_track_files);
                needRefresh = playlistExpandable;
            }

            // Show activity-progress indicator for playlist expansion
            if (Audio447177_PlaylistManager.isExpanding(this)) {
                // The spinner is shown while an expansion runs; before the menu exists,
                // showRefreshAction just defers it.
                showRefreshAction();
            }
        }

        // Volume keys control STREAM_MUSIC volume
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        @Nullable final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Tints come from the toolbar theme first, and onToolbarSwatchReady applies the swatch
        // colors when they are known.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving the scroll position here lets refreshAdapter put the list back after recreation
        // or after a new playlist arrives.
        saveScrollState();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull final Menu menu) {
        // Update view menu options with current view mode
        @Nullable MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The shuffle and repeat submenus check the radio item for the current mode. For example,
        // ONE_TRACK checks repeat_mode_single, and any shuffle mode other than SEQUENTIAL checks
        // shuffle_mode_on.
        if (item != null) {
            final SubMenu sub = item.getSubMenu();
            if (sub != null) {
                final Playlist.ShuffleMode playlistMode = getShuffleMode();
                item = sub.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null)  {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu sub = item.getSubMenu();
            if (sub != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // The storage request code is the chosen sound type (1 ringtone, 2 notification, 3
            // alarm), so each case sets the pending position as that sound when the first result
            // is granted. An empty result array means the request was cancelled.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending choice is cleared whatever the outcome, including for codes handed to the
        // base class.
        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable playlist, an EXPANDED manager status runs the expansion
        // again and a SAVED status loads the saved file with the 24-hour limit; any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            @Nullable final PlaylistStatus state =
                    Audio447177_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 3600 * 24);  // 24 hours
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (serviceBound == false && serviceBindRequested == false) {
            // serviceBindRequested prevents a second bind while the first is still connecting;
            // onStop resets both flags together.
            serviceBindRequested = true;
            final Intent intent =
                    new Intent("com.bramelio.lagump3letralirik.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and the bind intent
            // carries the START action and the player type.
            bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered on each start because onStop unregisters them and
        // sets them to null; the null checks prevent a double registration.
        if (audioServiceReceiver == null) {
            // Create intent filter for receiver, added as local broadcast
            final IntentFilter filter =
                        new IntentFilter(
                                "com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate singleton receiver
            audioServiceReceiver = new AudioServiceReceiver();
            // Establish it as a local broadcast receiver
            if (audioServiceReceiver != null) {
                localBroadcasts.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Create intent filter for receiver, added as local broadcast
            final IntentFilter filter =
                        new IntentFilter(
                                "com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate singleton receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            // Establish it as a local broadcast receiver
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Create intent filter for receiver, added as local broadcast
            final IntentFilter filter =
                    new IntentFilter("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate singleton receiver
            playlistReceiver = new PlaylistManagerReceiver();
            // Establish it as a local broadcast receiver
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI early in case it's already playing
        updatePlayerUi();
    }

    @Override
    public void onStop() {
      super.onStop();

      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable && Audio447177_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
      }

      if (syncTask != null) {
            // The cache sync task is cancelled so its result does not redraw the list after the
            // activity stops.
            syncTask.cancel(true);
            syncTask = null;
      }

      // Unbinding also covers a bind that was requested but has not yet connected.
      if (serviceBound || serviceBindRequested) {
          unbindService(audioConnection);
          serviceBound = false;
          serviceBindRequested = false;
      }

      // Release the audio service receiver
      if (audioServiceReceiver != null) {
          localBroadcasts.unregisterReceiver(audioServiceReceiver);
          audioServiceReceiver = null;
      }

      // Release the ring tone setting service receiver
      if (ringtoneReceiver != null) {
          localBroadcasts.unregisterReceiver(ringtoneReceiver);
          ringtoneReceiver = null;
      }

      // Release the playlist manager receiver
      if (playlistReceiver != null) {
          localBroadcasts.unregisterReceiver(playlistReceiver);
          playlistReceiver = null;
      }

      // Cached views are dropped so the next start looks them up again. A null seekBar also makes
      // progressUpdater and position broadcasts return early.
      trackTitleView = null;
      seekBar = null;
      stopBlink();

        // Clean up activity-progress indicator
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Clean up
        if (infoTask != null) {
            // A running track-info fetch is cancelled, and the item and service references are
            // cleared so later callbacks find nothing through these fields.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed ();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @NonNull
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @NonNull
    private static String eventName() {
        // Builds the analytics event name: "Audio" in lower case plus "_event" gives
        // "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @NonNull
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @NonNull
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio447177_activity_title);
    }

    /**
     * Get now playing status string message
     * @param item the current item
     * @return currently playing message
     */
    @NonNull
    String buildNowPlayingText(final AudioItem item) {
        // Builds the share sentence: the title, then a parenthesis of artist, album and year (read
        // into director, author and band) for whichever are present, then the uri for URL items,
        // all wrapped in the listening_to text.
        @NonNull final String result;
        String shareText = "";
        if (item != null) {
            @Nullable final String title = item.title;
            // Without a title the uri stands alone, and the details and URL suffix are skipped; a
            // null item gives the listening_to text around an empty string.
            if (title == null || title.length() == 0) {
                final String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    shareText = item.uri;
                }
            } else {
                shareText = item.title;
                @Nullable final String director = item.artist;
                @Nullable final String author = item.album;
                @Nullable final String band = item.year;

                // Append parenthetical clause with the extra item details
                boolean haveDirector =
                        director != null
                            &&
                                director.length() > 0;
                boolean haveAuthor = author != null && author.length() > 0;
                boolean haveBand = band != null && band.length() > 0;
                // Details are comma-separated in artist, album, year order, skipping empty ones.
                // For example, artist "A" and year "1999" without an album give "Song (A, 1999)",
                // and an album "B" alone gives "Song (B)".
                if (haveDirector || haveAuthor || haveBand) {
                    shareText += " (";
                    if (haveDirector) {
                        shareText += director;
                        if (haveAuthor || haveBand) {
                            if (haveAuthor) {
                                shareText += ", " +
                                    author;
                                if (haveBand) {
                                    shareText += ", " + band;
                                }
                            } else {
                                if (haveBand) {
                                    shareText += ", " + band;
                                }
                            }
                        }
                    } else {
                        if (haveAuthor) {
                            shareText += author;
                            if (haveBand) {
                                shareText += ", " + band;
                            }
                        } else {
                            if (haveBand) {
                                shareText += band;
                            }
                        }
                    }
                    shareText += ")";
                }
                // URL items get a space and the uri after the title part, for example "Song (A)",
                // a space, then the uri.
                if (item.isUrl()) {
                    shareText = shareText.length() > 0
                                       ?  shareText + " "
                                       : shareText;
                    shareText +=
                        item.uri;
                }
            }
        }
        result =
            getString(R.string.listening_to,
                shareText);
        return result;
    }

    @Override
    public void onClick(@NonNull final View v) {
        if (v == null) {
            return;
        }
        switch (v.getId ()) {
            // Play hands this playlist to the service first, so the intent's TRACK_INDEX refers to
            // it; without a playlist, index 0 is sent.
            case R.id.play: {
                // Start or resume playing
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    @Nullable final Intent intent =
                            new Intent (audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX",
                            playlist != null
                                ? playlist.getCurrentIndex()
                                : 0);
                    intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                // Pause playing
                if (audioService != null) {
                 startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass())
                 );
                }
                break;
            }
            case R.id.stop: {
                // Stop playing
                if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass())
                );
                }
                break;
            }
            // While the service plays this list, prev and next become service actions. Otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            case R.id.prev: {
                // Skip back to prev title
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this,
                                                         audioService.getClass())
                    );
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        @Nullable final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                // Skip ahead to next title
                if (isPlayingPlaylist()) {
                    startService (new Intent(audioService.getSkipAction(), null, this,
                                                         audioService.getClass())
                    );
                }
                else {
                    if (playlist != null) {
                        playlist.next (Playlist.AdvanceReason.MANUAL);
                        @Nullable final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Update service and playlist(s)
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and any mode
                    // other than SEQUENTIAL turns to SEQUENTIAL.
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else  {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Set the track title field
     * @param title the current track title
     */
    private void setTrackTitle(@NonNull String title) {
        // statusText is recorded even when no title view exists, so it can be saved in the bundle
        // and compared by the receivers.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById (R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText (title);
        }
    }

    /**
     * Set the current-time text view
     * @param text text of current time
     */
    private void setCurrentTimeText(@NonNull String text) {
        // The view is looked up lazily and cached; onStop does not clear this cache.
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById (R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText (text);
        }
    }

    /**
     * Set the total-time text view
     * @param text text of total time
     */
    private void setTotalTimeText(@NonNull String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById (R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText (text);
        }
    }

    /**
     * Update player UI state to match playback service state
     */
    private void updatePlayerUi() {
        // The seek bar is looked up on every call, so a redraw after onStop cleared it finds the
        // bar again; if the layout has no seek bar, nothing is updated.
        seekBar = (SeekBar) findViewById (R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The controls are live only while the service plays this playlist; otherwise everything
        // resets to the idle state.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled (true);
            if (audioService.hasTrack ()) {
                final int maxDuration =
                        audioService.getDuration();
                // The seek bar range is the track duration, so positions from the service map
                // straight onto it.
                seekBar.setMax (maxDuration);
                // The service's now-playing text replaces the title only when no title is shown or
                // it reads no-track, so metadata already shown from a NOW_PLAYING_TEXT_CHANGED
                // broadcast is kept.
                if (trackTitleView == null
                        || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(
                            audioService.getNowPlayingText());
                }
                int position =
                    audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(
                            TimeFormat.format(position));
                } else {
                    position = 0;
                    seekBar.setProgress (position);
                    setCurrentTimeText("0:00");
                }
                int songDuration =
                        audioService.getDuration();
                // A duration of -1 shows 0:00 as the total time.
                setTotalTimeText(songDuration != -1
                                         ? TimeFormat.format(songDuration)
                                         : "0:00");
                // Schedule an update if necessary.
                if (audioService.isPlaying()) {
                    // Only a playing service starts the progressUpdater loop.
                    seekBar.postDelayed (progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on each redraw. Only changes made by the user seek, and
            // only while this list plays; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                /* no-op */
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                /* no-op */
                }

                @Override
                public void onProgressChanged(SeekBar arg0, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons (audioService.isPlaying());
        } else {
            // Idle state: the bar is disabled at zero, the play button shows, both times read
            // 0:00, the title reads no-track, blinking stops and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink ();
            @Nullable final RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Show play or pause button as appropriate
     * @param playing whether audio track is playing (as opposed to paused or stopped)
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Exactly one of play and pause is visible, and pause shows only when playing is true and
        // the service plays this list. For example, playing true for another playlist shows play.
        final boolean isPlayingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(
                    isPlayingPlaylist
                            ? View.GONE
                            : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(
                    isPlayingPlaylist
                            ? View.VISIBLE
                            : View.GONE);
        }
    }

    /**
     * Set shuffle mode indicator
     * @param mode shuffle mode
     */
    private void updateShuffleIndicator(@NonNull final Playlist.ShuffleMode mode) {
        @Nullable final ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            // SEQUENTIAL shows the shuffle icon in the inactive tint, SHUFFLE keeps the current
            // drawable and takes the active tint, and any other mode falls back to the icon in the
            // inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = defaultTint;
                    break;
                case SHUFFLE: {
                    tint = activeTint;
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set repeat mode indicator
     * @param mode repeat mode
     */
    private void updateRepeatIndicator(@NonNull final Playlist.RepeatMode mode) {
        @Nullable final ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            // OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
            // in the active tint, and ALL_TRACKS the plain icon in the active tint; the final
            // SRC_IN filter decides the visible tint.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = defaultTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(Audio447177.this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Update both mode indicators from the current modes */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Show a short toast, reusing a single toast instance
     * @param message text to show; nothing is shown if empty
     */
    private void showToast(String message) {
        // One Toast instance is created lazily and reused with new text; a null or empty message
        // shows nothing.
        if (message != null
            && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Start blinker
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stop blinker
     */
    private void stopBlink() {
        // Stopping needs currentTimeView, which exists once setCurrentTimeText has looked it up.
        // The view is made visible again so it is not left hidden mid-blink.
        if (blinkTimer != null
                && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset seek bar and current time to the start
     */
    private void resetSeekBar() {
        // Rewinds the bar and the time to zero, looking the bar up again if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE, and shows the optional message.
     */
    private void setShuffleMode(@NonNull Playlist.ShuffleMode mode, String message) {
        // Update service and playlist(s)
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The local list is reshuffled each time SHUFFLE is chosen, even when it is already in
            // shuffle mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        @Nullable final Playlist list =
                audioService != null
                    ? audioService.getPlaylist()
                    : null;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when it does not already have the local
                // list's order, so a list already matching that order is not reordered again.
                if (playlist == null || list.hasSameOrder(playlist) == false) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save it as preference
        @Nullable final SharedPreferences prefs = getPrefs();
        if (prefs != null)  {
            @Nullable final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning, and getShuffleMode reads it back
                // ahead of the playlist's own mode.
                editor.commit();
            }
        }
        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, redraws the indicator, stores
     * the mode under REPEAT_MODE, and shows the optional message.
     */
    private void setRepeatMode(@NonNull final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save it as preference
        @Nullable final SharedPreferences prefs = getPrefs();
        if (prefs != null)  {
            @Nullable final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show confirmation dialog
     * @param message the full message to show to user
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which switches on the pressed button; a back press or
        // outside tap goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener)
               .create().show();
    }

    /**
     * Ask the playlist manager to load the saved playlist
     * @param maxAgeMillis maximum age of the saved playlist
     */
    void loadPlaylist(final long maxAgeMillis) {
        // Asks the manager service to load the saved playlist file with the given age limit;
        // PlaylistManagerReceiver handles what comes back.
        Intent pmanager =
                new Intent("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.action.LOAD", null,
                        this, Audio447177_PlaylistManager.class);
        pmanager.putExtra ("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447177_playlist.json");
        pmanager.putExtra ("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService (pmanager);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist() {
        final Intent pmIntent =
                new Intent("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.action.EXPAND", null,
                                     getApplicationContext(), Audio447177_PlaylistManager.class);
        // Before the expand request, the manager is given an empty playlist carrying this list's
        // name, source, modes and owner. The intent names the four resource arrays to fill it from
        // and the file to save it to afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio447177/playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio447177_PlaylistManager.setCurrentPlaylist(builder.build());
        pmIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447177_track_files);
        pmIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447177_track_titles);
        pmIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447177_track_descriptions);
        pmIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447177_track_types);
        pmIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447177_playlist.json");
        pmIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);

        // The spinner starts now, or is deferred until the menu exists.
        showRefreshAction();
    }

    /**
     * Save current playlist
     */
    private void savePlaylist() {
        final Intent manager =
            new Intent ("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.action.SAVE", null,
                this, Audio447177_PlaylistManager.class);
        manager.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447177_playlist.json");
        // The playlist reaches the manager through its static current playlist, which must be set
        // before the SAVE intent is sent; the intent itself carries only the file name.
        Audio447177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(manager);
    }

    /**
     * Hand a loaded playlist to the audio service, keeping the service's current track
     * @param list the loaded playlist
     */
    private void syncServicePlaylist(final Playlist list) {
        // Hands a newly adopted list to the service, carrying over the service's current track and
        // player state when it plays the same playlist. When the service plays a different
        // playlist, nothing is handed over; when it has no playlist, the list is handed over as
        // is.
        if (audioService != null && list != null) {
            @Nullable final Playlist serviceplaylist = audioService.getPlaylist();
            if (serviceplaylist != null) {
                Playlist.validate();
                if (!serviceplaylist.isEqualTo((Object) playlist)) {
                    if (!serviceplaylist.isSamePlaylist(list)) {
                        return;
                    }
                    // Find the service's current item in the loaded playlist
                    int trackIndex = serviceplaylist.getCurrentIndex();
                    // The service's own index is used only if it names the item actually playing;
                    // otherwise the playing item is looked up in the new list by item, then by
                    // uri. For example, with a playing "b.mp3" found at 1 in the new list, index 1
                    // becomes current; an index the new list cannot hold is not applied.
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceplaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        @Nullable final AudioItem currentserviceitem = audioService.getCurrentItem();
                        if (currentserviceitem != null) {
                            trackIndex = list.indexOf(currentserviceitem);
                            if (trackIndex == -1) {
                                trackIndex = list.indexOfUri(currentserviceitem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }
                // The new list inherits the service's playback state, which saveScrollState later
                // stores.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    /**
     * Update adapter for new playlist, update all presentation of item states
     */
    private void refreshAdapter() {
        // Creates the adapter on first use and swaps the playlist into it later, restores the
        // saved scroll position, then runs any auto-play request now that the list exists.
        if (recyclerView == null) {
            return;
        }
        @Nullable final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio447177));
        } else {
            final PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Position list at last known position
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist; a playing service is left alone, and the request is cleared either
                // way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Save scrolling position
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int n =
                  layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, which is stored as 0.
            if (n == -1) {
                n = 0;
            }
            // These values go into the activity's own store from getPreferences, separate from the
            // named file that getPrefs uses for the modes.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                @Nullable final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", n);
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
     * Restore saved scroll state
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
        if (prefs != null) {
            int n = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Position list at saved position
                layoutManager.scrollToPosition (n);
            }
        }
    }

    /**
     * @return whether the service is playing THIS playlist
     */
    private boolean isPlayingPlaylist() {
        // Sameness comes from Playlist.isSamePlaylist, so a separately loaded copy of the same playlist
        // counts.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @param path path of a cached item
     * @return whether the cached file for the path exists
     */
    boolean isCachedFileAvailable(final String path) {
        // False without a bound cache service or for a null or empty name; otherwise the service
        // maps the name to a path, which is checked on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /** Hook run after cache-relevant changes; always returns false. */
    private static boolean syncCacheState() {
        return false;
    }

    /** Hook run when progress views may be missing; always returns false. */
    private static boolean checkProgressViews() {
        return false;
    }

    /** Hook run before the player UI is refreshed; always returns true. */
    private static boolean shouldUpdatePlayerUi() {
        return true;
    }

    /** Hook run before the now-playing text is updated; always returns true. */
    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * @return the saved repeat mode, or null if unspecified
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final Playlist.RepeatMode mode;
        @Nullable final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With preferences available, the result is never null: a missing key gives OFF, and a
            // stored name that RepeatMode does not define makes valueOf throw.
            mode =
                Playlist.RepeatMode.valueOf (prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * @return the saved shuffle mode, or null if unspecified
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final Playlist.ShuffleMode mode;
        @Nullable final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL, and an unknown stored name makes valueOf throw.
            mode =
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * @return shared preferences for this activity or null if unavailable
     */
    private @Nullable SharedPreferences getPrefs() {
        // A named preferences file shared by any code that opens the same name, unlike the
        // per-activity store from getPreferences.
        @Nullable final SharedPreferences prefs =
            getSharedPreferences("com.bramelio.lagump3letralirik.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean canWriteSettings() {
        // Below API level M (23), write-settings needs no runtime grant, so
        // Settings.System.canWrite is asked only on later versions.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                   || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Lookup order is the stored preference, then the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result;
        result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same lookup order as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;
        result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Show the refresh progress on the refresh action, or defer it until the action exists
     */
    private void showRefreshAction() {
        // With the refresh item present, its action view is expanded to show progress; otherwise
        // progressWhenReady records the request for onCreateOptionsMenu.
        boolean deferred;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        } else {
            deferred = true;
        }
        progressWhenReady = deferred;
    }

    /**
     * Hide the refresh progress on the refresh action
     */
    private void hideRefreshAction() {
        // Collapses the action view if the item exists, and clears any deferred request so a later
        // menu build does not start it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Play saved playlist [track]
     * @param position position of item in playlist
     */
    private void playTrack(final int position) {
        // Makes the row current, then starts it through the service, which gets this playlist
        // first so that TRACK_INDEX refers to it. The item comes from the adapter, which holds the
        // same list.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        @Nullable final AudioItem item =
                adapter != null
                    ? (AudioItem) adapter.getItem (position)
                    : null;
        // Without an item or a bound service nothing is sent, and only the index change remains.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            @Nullable final Intent cmd =
                    new Intent (audioService.getPlayAction(), null,
                                        this, audioService.getClass());
            cmd.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", position);
            startService(cmd);

            // Force the title view to be looked up again
            trackTitleView = null;
            // If the service is not yet bound, the same intent is used to bind, and
            // onServiceConnected does the redraw.
            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(cmd, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Request the storage permission, then set the sound
     */
    private void requestStorageThenSetSound(final int requestType, final int requestValue) {
        // Save codes for the storage permission request
        pendingRequestType = requestType;
        // The choice is kept in two fields so it outlives the permission dialogs. The storage
        // request code is the sound type, which onRequestPermissionsResult maps back to a sound.
        pendingRequestValue = requestValue;

        final String requestString = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, requestString) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, requestString)) {
                // When a rationale is due, a confirm dialog comes first: OK requests the
                // permission using the stored type, while the negative button or a cancel clears
                // the pending choice.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio447177.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Failure, clear the request parameters!
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                                break;
                            }
                        }
                    }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Failure, clear the request parameters!
                            pendingRequestType = -1;
                            pendingRequestValue = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // Permission has already been granted
        switch (requestType) {
            // With storage already granted, the sound is set at once and the pending choice is
            // cleared.
            case 1:
                setAsSound(requestValue, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(requestValue, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(requestValue, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    private void requestWriteSettingsThenSetSound(final int requestType, final int requestValue) {
        // Save codes for the write settings permission request
        pendingRequestType = requestType;
        pendingRequestValue = requestValue;
        // Explains the need for write-settings. OK opens the system screen for this package with
        // request code 50, whose result onActivityResult handles; any other answer clears the
        // pending choice.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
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
                        default: {
                            // Failure, clear the request parameters!
                            pendingRequestType = -1;
                            pendingRequestValue = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Failure, clear the request parameters!
                    pendingRequestType = -1;
                    pendingRequestValue = -1;
                }
            });
    }

    /**
     * Set audio item as specified ringtone type
     * @param position position of item in playlist
     * @param soundType RingtoneManager sound type
     */
    private void setAsSound(final int position,
        final int soundType) {
        // Setting a sound needs mounted external storage, and the message names the sound type.
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                     getSoundTypeName(soundType)),
                     Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            @Nullable AudioItem item = null;
            final int i = position;
            // An out-of-range position leaves item null, which shows the could-not-get-item
            // message.
            if (playlist.isValidIndex(i)) {
                item = playlist.getItem(i);
            }
            if (item != null) {
                // Live streams cannot become sounds. Other items go to SetRingtoneService in the
                // background, except that a ringtone request on a device without telephony is
                // refused with a message.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                   Toast.LENGTH_LONG).show();
                } else if (hasTelephony()  || soundType != RingtoneManager.TYPE_RINGTONE) {
                    // Do the change as background operation
                    final Intent sonifyIntent =
                        new Intent(Audio447177.this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder it lives in, and the
                    // RingtoneManager type.
                    sonifyIntent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_ITEM", item);
                    String folder =
                            playlist.folder;
                    sonifyIntent.putExtra ("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_FOLDER", folder);
                    sonifyIntent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(sonifyIntent);
                } else {
                    Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi,
                                               Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param soundType RingtoneManager sound type
     * @return appropriate substring for message
     */
    private String getSoundTypeName(final int soundType) {
        // Maps the three RingtoneManager types to words for messages; any other type throws
        // IllegalArgumentException, and the callers here pass only these three.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString (R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString (R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString (R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
    }

    /** ring tone setting service receiver class */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@NonNull final Context context,
                              @NonNull final Intent intent) {
            @NonNull final String action = intent.getAction ();
            if (!"com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bramelio.lagump3letralirik.SetRingtoneService.ERROR".equals (action);
            }
        }
    }
}
