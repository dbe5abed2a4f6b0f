/*
 * Shows one audio playlist in a RecyclerView above a bar of player controls, and drives playback
 * through a bound AudioService by sending it action intents. The service reports state, position,
 * now-playing text and errors back through local broadcasts. The playlist is either built straight
 * from string-array resources or loaded and expanded by Audio454406_PlaylistManager, whose result
 * broadcasts replace the list and sync it into the service. onStart binds the service and
 * registers the receivers, and onStop saves the list, unbinds and unregisters them, so live
 * updates arrive only between those two calls. Long-press menus offer track-info dialogs filled by
 * background tasks, sharing, and setting a track as a sound after permission steps. Shuffle and
 * repeat choices are kept in shared preferences and take precedence over the playlist's own
 * values.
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
 * Acts as the click listener for the control buttons and as PlaylistAdapter's row-tap and
 * context-menu listener, which is why refreshList passes this activity three times when it first
 * builds the adapter. Commands reach the player as service intents whose action strings come from
 * the bound AudioService, while its state comes back through the inner receivers.
 */
public class Audio454406 extends AndromoActivity implements View.OnClickListener, //
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Ids of the two managed dialogs. showDialog makes onCreateDialog build a dialog once, and
     * onPrepareDialog refreshes it on every showing. The "getting" dialog triggers a fetch: its
     * prepare step starts the background task, and showTrackInfo later replaces it with the
     * "showing" dialog.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code passed to startActivityForResult when the system write-settings screen opens;
     * onActivityResult matches it to resume a pending sound choice.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // Context menu groups; the first three are also used as permission request codes
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    /**
     * Groups 4 and 6 come from onCreateItemContextMenu for sharing and track info. Groups from 11
     * up are handled in onContextItemSelected, which reads the playlist position from each entry's
     * item id.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_NOW = 11;
    private static final int MENU_GROUP_DOWNLOAD_QUEUE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_CACHE_ITEM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP_PLAYING = 17;
    private static final int MENU_GROUP_REPLAY = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, stored even when no title view is found. It is saved
     * across recreation and compared with the no_track string to decide whether later updates may
     * overwrite the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in playerConnection. It stays null until the first
     * bind completes and is cleared in onDestroy, so nearly every command checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection. While audioCacheService is null, the cache actions in
     * onContextItemSelected send an intent to AudioCacheService instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog and read again in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track-info dialog. setTrackInfo writes them, the
     * instance-state bundle saves and restores them, and onPrepareDialog reads them, so a
     * recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set by the menu choice and cleared by
     * showTrackInfo, clearTrackInfo, a failure or a cancel. It is saved under "GettingTrackInfo"
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that hasChangedFrom compares with before a live-stream fetch starts; when the stream's
     * uri equals it, no fetch runs and empty info is shown. Declared volatile, so a write from any
     * thread is visible to reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list must be expanded through Audio454406_PlaylistManager
     * rather than used as is. It gates loading in onCreate, saving in onStop and reloading in
     * onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first moment both a playlist and a service exist (service connect or
     * refreshList) plays track 0 and clears this flag; autoPlayTrack takes priority over it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null before the menu is built or when the menu has no
     * refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that an expansion began before refreshMenuItem existed, so onCreateOptionsMenu
     * starts the spinner once the item is there; saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh entry; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible; its OK button or a cancel clears it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. onServiceConnected may swap in the service's own instance when
     * both describe the same playlist, so changes to the current index or state are then shared
     * with the service.
     */
    private Playlist playlist;
    private CacheLoadTask cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppNameResolver, and both share paths use
     * it for their fallback text.
     */
    int appNameRes = -1;
    /**
     * Menu group and playlist position of a ringtone, notification or alarm choice, kept while
     * permission dialogs and the settings screen are open. -1 means nothing is pending; each path
     * that finishes or abandons the choice resets both fields.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls and the tint for inactive indicators; applyThemeColor replaces
     * both.
     */
    private int controlColor = -536870913;
    private int inactiveControlColor = -536870913;
    /**
     * serviceBound is set when playerConnection connects. serviceBinding is set as soon as
     * bindService is called, so onStart does not issue a second bind while the first is still
     * pending. onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries. onCreateItemContextMenu adds an entry, and
     * onContextItemSelected acts on it, only when its switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share entry instead of pinning it to the
     * toolbar.
     */
    private boolean showShareAction = true;
    private boolean currentTimeHidden = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. showTrackInfo and the fetch paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra of the launching intent, or -1 for none. It is
     * used once, by whichever of onServiceConnected and refreshList first sees both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; onStart and playTrack bind with it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service itself, so the activity can call the
            // service directly as well as through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes first, since the service may already be playing this playlist from an
            // earlier visit.
            refreshPlayerUi();
            // A paused service that is still on this playlist means the screen was left during a
            // pause, so the time display resumes blinking.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Reconciles the two lists. If the service has a non-empty playlist that is the
                // same one, the activity adopts the service's instance so both share its index and
                // state. If the service has none, it receives ours. A service busy with a
                // different playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay waits for both a playlist and a service. A requested track wins over
                // the generic first-track request, and each request is cleared after use so it
                // fires once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the saved preferences first, so they show the user's choice even
            // before the service held any playlist.
            updateShuffleIndicator(currentPlaybackOrder());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it points the cache at its shared data file and
     * merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio454406_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheMonitor is dropped together with the connection.
            cacheMonitor = null;
        }
    };
    // Toggles the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // currentTimeHidden mirrors the view's visibility, so each tick flips it;
                // stopBlinking makes the view visible again.
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });
    /**
     * Polls the service once per second while it plays. Each run reschedules itself on the seek
     * bar only if playback continues, so the loop ends by itself on pause or stop; refreshPlayerUi
     * starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the text falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio454406.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. With a title, any artist, album and year are added in
     * parentheses and joined by commas: title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)", and album "B" alone gives "Song (B)". Without a title the uri is used, and
     * with neither the inner text is empty. The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For items whose uri is a link, the uri follows the title after a space, as in
                // "Song (A) " plus the link.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after canWriteSettings has passed. It stores the choice,
     * then checks storage write permission. Without that permission it either shows a rationale
     * dialog whose OK button requests it, or requests it at once; the system answer arrives in
     * onRequestPermissionsResult, which finishes the job. With permission already granted, the
     * sound is set immediately.
     */
    private void requestWritePermissionAndSet(int requestType, int trackIndex) {
        this.pendingSoundType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The menu group doubles as the permission request code, so
                                    // onRequestPermissionsResult can tell which sound type was
                                    // asked for.
                                    ActivityCompat.requestPermissions(Audio454406.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                } else {
                                    // The negative button and a cancel both abandon the pending
                                    // choice.
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // Maps the menu group to a RingtoneManager type; for example, group 2 sets a notification
        // sound. Any other value sets nothing but still clears the pending choice below.
        switch (requestType) {
            case MENU_GROUP_SET_RINGTONE:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_SET_ALARM_SOUND:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio454406_PlaylistManager to load the saved JSON playlist if it is not older than
     * maxAge milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver start an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.action.LOAD", null,
                this, Audio454406_PlaylistManager.class);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio454406_playlist.json");
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog texts from a stream result. When trackInfo is null or is the very instance
     * TrackInfo.empty() returns, only the item's title and description are used. Otherwise the
     * stream title follows the item title after a blank line, and status, listener counts, peak,
     * maximum and bitrate become one line each. Artist, album and year are always cleared, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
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

    /**
     * Ends a track info fetch without cancelling its task.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Resets the stored scroll so the next info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * showDialog(DIALOG_SHOWING_TRACK_INFO) fills the views in onPrepareDialog, so nothing is done
     * here.
     */
    void updateTrackInfoViews() {
    }

    /**
     * Ends a fetch with its item and result. Clearing trackInfoTask first means a later cancel of
     * the progress dialog finds no task to cancel. The posted step runs on the handler's thread:
     * it removes the progress dialog, stores the texts and shows the info dialog, which
     * onPrepareDialog then fills.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next showDialog builds a fresh
                    // progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    hasChangedFrom(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE gets the active color; SEQUENTIAL gets the inactive color
     * and the plain shuffle icon. Any other mode falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, refreshes the indicator, stores the mode and shows
     * message when given. Our playlist is reshuffled for SHUFFLE; the service's playlist is
     * reshuffled only when we have none or its order differs from ours, so when it already matches
     * ours it keeps that order.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name. savedPlaybackOrder reads it back with valueOf, so renaming
                // a ShuffleMode constant would make stored values unreadable.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks icon and tint per repeat mode. OFF shows the plain repeat icon inactive, ONE_TRACK
     * shows the repeat-one icon active, and ALL_TRACKS shows the plain icon active. Unknown modes
     * fall back to the inactive look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to our playlist, updates the indicator, stores the mode
     * name under "REPEAT_MODE" for savedRepeatMode, and shows message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause replaces play only when playing is true and the service is on this playlist, so
     * playback of another playlist shows play here. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, a name is given and a file exists at the cache
     * path.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * With lastBadHtml null, any non-null uri counts as changed; a null uri never does.
     */
    private boolean hasChangedFrom(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound while system settings are not writable. It explains the need,
     * then opens the system screen for this package with REQUEST_WRITE_SETTINGS. If access was
     * given, onActivityResult goes on to requestWritePermissionAndSet.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {
        this.pendingSoundType = requestType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.bramelio.lagump3letralirik"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        } else {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. A service holding a
     * different playlist is left untouched. For the same playlist, the service's current index is
     * kept when that slot still holds the service's current item; otherwise the item is searched
     * in newPlaylist, first as an item and then by uri. For example, index -1 with the item found
     * at position 2 makes 2 current. The player state is copied before the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Callers assign newPlaylist to the playlist field first, so this compares the
                // service list with the new one; an equal list needs no index repair.
                if (!servicePlaylist.isEqualTo(playlist)) {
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is kept and only its text replaced, so quick successive messages update the toast
     * already on screen instead of queuing new ones.
     */
    private void showToast(String message) {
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
     * Sets the control tints. A color of -1, which equals Color.WHITE and is what onCreate passes,
     * means the color is taken from the toolbar theme; with no toolbar theme, the previous
     * controlColor stays. The inactive tint comes from the same theme, or equals controlColor
     * without one. Buttons and time texts get controlColor, and the shuffle and repeat indicators
     * start inactive until their update methods retint them.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        inactiveControlColor = this.controlColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveControlColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), this.controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, an item that is not a
     * live stream and, for ringtones only, a phone radio; each failure shows its own long toast.
     * On success SetRingtoneService receives the item, the playlist folder and the sound type, and
     * it reports back by broadcast.
     */
    private void setRingtoneOrSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need a phone; notification and alarm sounds pass on devices
                    // without one.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays the track at index. It marks the track current, hands the playlist to the service and
     * sends the play action with the index. The row is read through the adapter, so without an
     * adapter or a service nothing beyond the index change happens. The service is started before
     * binding, so it keeps running after onStop unbinds.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi treat the title as unset and
            // load the new now-playing text.
            trackTitleView = null;
            // When not yet bound, the connection callback refreshes the UI; otherwise the refresh
            // happens right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Only the ringtone,
     * notification and alarm types are accepted; anything else throws.
     */
    private String soundTypeName(int soundType) {
        int nameRes;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameRes);
    }

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState and later
     * checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a fresh expansion of the resource track list. A template playlist carrying this
     * screen's name, modes and owner becomes the manager's current playlist, and the EXPAND intent
     * then passes the four string-array ids and asks for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion ERROR reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio454406_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio454406/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaybackOrder();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio454406_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454406_track_files);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454406_track_titles);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454406_track_descriptions);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454406_track_types);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio454406_playlist.json");
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Builds the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll. A pending autoplay runs only when the service is stopped, or is paused on
     * another playlist, so playback already under way is not interrupted. For example, with the
     * service paused on this playlist, autoPlayTrack is cleared without playing anything.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio454406));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or else paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * One preferences file holds the shuffle and repeat choices; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.bramelio.lagump3letralirik.AudioActivity", 0);
    }

    /**
     * Tries the saved preference, then the playlist, then the service, then OFF. savedRepeatMode
     * returns null only without a preferences object, and a missing key gives OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order for shuffle: saved preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaybackOrder() {
        Playlist.ShuffleMode mode = savedPlaybackOrder();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf needs the stored text to be the name of a RepeatMode constant, as setRepeatMode
     * writes it.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads the name setPlaybackOrder writes, with SEQUENTIAL when none was stored.
     */
    private Playlist.ShuffleMode savedPlaybackOrder() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the activity-private preferences written by saveScrollPosition; with no saved
     * position, 0 scrolls to the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's player state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Looks the seek bar up again, since onStop drops the cached one.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gate for most UI updates: the service must exist and hold the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * not having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, the spinner starts now; otherwise refreshSpinning is set so
     * onCreateOptionsMenu starts it once the item exists.
     */
    private void expandRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshSpinning = startWhenReady;
    }

    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the control bar from the service. While the service is on this playlist, the seek
     * bar is enabled with the duration as maximum, position and times are shown, the one-second
     * progress loop starts during playback and a seek listener is attached. Otherwise everything
     * resets to no_track, blinking stops and the rows are redrawn. The seek bar is looked up on
     * each call because onStop drops it.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, no text is stored or
                    // it shows no_track, so an error message or broadcast text is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    // As in progressUpdater, a position of -1 means the service has none.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // setProgress calls from code also reach this listener, with fromUser
                        // false; only user drags seek, and only while the service is on this
                        // playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.action.SAVE", null,
                this, Audio454406_PlaylistManager.class);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio454406_playlist.json");
        Audio454406_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454406_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isParentReachable() {return activityHelper.isReachable(this, "material");}

    /**
     * Return from the write-settings screen. With access now granted and a choice pending, it
     * continues with the storage permission step; otherwise the choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestWritePermissionAndSet(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands our playlist to the service and starts the
     * current index, or 0 without a playlist. Pause and stop send the service's actions. Previous
     * and next go to the service only while it is on this playlist; otherwise they move our
     * playlist's position and redraw rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF. Play, pause and stop do nothing without a bound service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio454406.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", index);
                    intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio454406.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio454406.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, Audio454406.this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, Audio454406.this, audioService.getClass());
                    startService(intent);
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
                // Any mode other than SEQUENTIAL counts as on, so one tap turns shuffle off.
                Playlist.ShuffleMode currentMode = currentPlaybackOrder();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = currentRepeatMode();
                switch (currentMode) {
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) { return; }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row position as its item id,
     * which onContextItemSelected reads back. Track info is offered only for a real item, and the
     * ringtone entry only on devices with phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles long-press choices. Track info opens the progress dialog, whose onPrepareDialog
     * starts the fetch. Sound entries start a permission chain: settings access, then storage
     * permission, then SetRingtoneService. Cache actions call the bound cache service directly;
     * without it they fill startIntent, which is sent once at the end. An item id of -1 or an
     * unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int startId = item.getItemId();
        if (startId != -1) {
            int groupId = item.getGroupId();
            if (groupId == MENU_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(startId);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        // pendingTrackItem must be set before showDialog, since onPrepareDialog
                        // reads it to choose the fetch.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            Intent startIntent = null;
            boolean notifyChange = false;
            switch (groupId) {
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Settings access is checked first; only after it does the storage
                        // permission step run.
                        if (canWriteSettings()) {
                            requestWritePermissionAndSet(MENU_GROUP_SET_RINGTONE, startId);
                        } else {
                            requestSettingsPermission(MENU_GROUP_SET_RINGTONE, startId);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermissionAndSet(MENU_GROUP_SET_NOTIFICATION_SOUND, startId);
                        } else {
                            requestSettingsPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, startId);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermissionAndSet(MENU_GROUP_SET_ALARM_SOUND, startId);
                        } else {
                            requestSettingsPermission(MENU_GROUP_SET_ALARM_SOUND, startId);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(startId);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // The fallback text names the app instead of a track.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNameResolver.getName(this, appNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download, then play. The completion intent plays this track through AudioService
                // and carries the playlist id, the manager action prefix, the title and a
                // PendingIntent that reloads the saved playlist. Wrapped in its own PendingIntent,
                // it goes to the cache service with autoplay, either directly or by intent. Each
                // PendingIntent gets a new code from RequestCodes.next(), so it is not merged with
                // an earlier one that has the same target.
                case MENU_GROUP_DOWNLOAD_NOW:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(startId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            int reqId = RequestCodes.next();
                            Playlist onComplete = playlist;
                            String description = selected.title;
                            Intent completionIntent = new Intent("com.bramelio.lagump3letralirik.audio.action.PLAY", null,
                                    Audio454406.this, AudioService.class);
                            completionIntent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", startId);
                            completionIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                            if (onComplete != null) {
                                completionIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_ID", onComplete.id);
                            }
                            completionIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio454406_PlaylistManager.getActionPrefix());
                            if (description != null && !description.isEmpty()) {
                                completionIntent.putExtra("com.bramelio.lagump3letralirik.extra.TITLE", description);
                            }
                            Intent loadIntent = Audio454406_PlaylistManager.createLoadIntent(Audio454406.this,
                                    "Audio454406_playlist.json");
                            completionIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio454406.this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent startPlayingIntent = PendingIntent.getService(Audio454406.this, reqId, completionIntent, 0);
                            if (startPlayingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selected.uri, false, true, startPlayingIntent);
                                } else {
                                    startIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", selected.uri);
                                    startIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY_INTENT", startPlayingIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio454406.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay; live streams and items that are not
                // downloadable are skipped.
                case MENU_GROUP_DOWNLOAD_QUEUE:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(startId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selected.uri);
                            } else {
                                startIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", selected.uri);
                                startIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;
                // Works only through a bound cache service.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(startId);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Both groups simply play the selected track.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_CACHE_ITEM:
                    playTrack(startId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service holds; otherwise nothing is sent.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(startId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startIntent = new Intent(audioService.getPauseAction(), null, Audio454406.this, audioService.getClass());
                    }
                    break;
                case MENU_GROUP_STOP_PLAYING:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(startId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startIntent = new Intent(audioService.getStopAction(), null, Audio454406.this, audioService.getClass());
                    }
                    break;
                // Replaying the current track seeks the service to 0 and clears its cached
                // progress. For any other row only the cached progress is cleared, which needs a
                // bound cache service. In both cases the rows are redrawn.
                case MENU_GROUP_REPLAY:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(startId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(startId), 0);
                            }
                            notifyChange = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(startId), 0);
                            notifyChange = true;
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(startId);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selected.uri);
                            } else {
                                startIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", selected.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);

            }
            if (notifyChange) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // Service intents built above are sent here, once per selection.
            if (startIntent != null) {
                startService(startIntent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: toolbar title, control bar, button listeners, list, saved
     * state, launch extras, then the playlist and theme colors. If the manager is idle, an
     * expandable list is loaded from its saved JSON, and any other list is built straight from
     * resources and shown. While the manager is still loading, only the refresh flags and spinner
     * are restored, and a broadcast later delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio454406_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root view instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // Later code such as playTrack and refreshPlayerUi calls recyclerView.getAdapter() without
        // a null check, so this view must exist in the layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppNameResolver.getAppNameResId(this);
        }
        boolean alreadyGettingTrackInfo = false;
        // These keys must match the ones onSaveInstanceState writes, including "LastBad7Html" and
        // "GettingTrackInfo".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                alreadyGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so a recreation after rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 starts out disabled on every creation.
        autoPlayPending = false;
        if (!Audio454406_PlaylistManager.isLoading(this)) {
            // Decides from the track types and files whether the resource list needs the manager
            // at all.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio454406_track_types,
                    R.array.Audio454406_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000; // One day
                if (showingTrackInfo || alreadyGettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // We can use the embedded playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio454406/playlist_3";
                // Builds the list from the four resource arrays, with modes taken from saved
                // preferences.
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio454406_track_files,
                        R.array.Audio454406_track_titles, R.array.Audio454406_track_descriptions,
                        R.array.Audio454406_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = currentPlaybackOrder();
                tracksBuilder.repeatMode = currentRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable
                        (this, R.array.Audio454406_track_types, R.array.Audio454406_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running from before recreation keeps its spinner.
            if (Audio454406_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Color.WHITE is -1, which applyThemeColor treats as a request to derive the color from
        // the toolbar theme.
        applyThemeColor(Color.WHITE);
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int lightVibrantColor) {
        // -1 (WHITE) means no color could be picked from the palette
        if (darkVibrantColor != Color.WHITE) {
            // The dark color is stored and painted behind the music controls.
            toolbarColor = darkVibrantColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        // lightVibrantColor may itself be WHITE, which again selects the theme color.
        applyThemeColor(lightVibrantColor);
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog, and OK or a cancel clears showingTrackInfo so it is not shown again after
     * recreation. Cancelling the progress dialog stops the running fetch and removes the dialog,
     * so the next request gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener listener_gettingTrackInfo = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(listener_gettingTrackInfo);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    /**
     * Share is pinned as an always-visible action when enabled. The refresh entry is kept only
     * when needRefreshAction is set, and its spinner starts here if an expansion began before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled with interruption allowed, and the pending item and service
        // reference are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * result stays true for entries handled here, and false passes the item on to super. The
     * shuffle entries return false even after handling; the repeat entries do so only when there
     * is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio454406.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The scroll is saved first, since the expanded list replaces the current one and
            // refreshList then restores the saved position.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Share text is the service's now-playing text when a track is loaded and it is not
            // no_track, with the item's link appended for URL items. Otherwise it comes from our
            // playlist's current item, and as a last resort from the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String pendingText = audioService.getNowPlayingText();
                    if (pendingText != null && pendingText.length() > 0 && !pendingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, pendingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        String link = currentItem.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += link;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameResolver.getName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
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
            default:
                result = false;
                break;
        }
        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves scroll and playlist position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before each showing. For the info dialog, each section (artist,
     * album, year, stream details, description) shows its heading, line and text only when its
     * value is non-empty. For the progress dialog, it starts the fetch that fits pendingTrackItem,
     * or posts a dismiss when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? //
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View titleSeparator = trackInfoView.findViewById(R.id.artist_heading);
                    View titleGlue = trackInfoView.findViewById(R.id.artist_line);
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleSeparator != null) {
                            titleSeparator.setVisibility(View.VISIBLE);
                        }
                        if (titleGlue != null) {
                            titleGlue.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoArtist);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleSeparator != null) {
                            titleSeparator.setVisibility(View.GONE);
                        }
                        if (titleGlue != null) {
                            titleGlue.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    View artistSeparator = trackInfoView.findViewById(R.id.album_heading);
                    View artistGlue = trackInfoView.findViewById(R.id.album_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistGlue != null) {
                            artistGlue.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoAlbum);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (artistGlue != null) {
                            artistGlue.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View yearSeparator = trackInfoView.findViewById(R.id.year_heading);
                    View yearGlue = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (yearGlue != null) {
                            yearGlue.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (yearGlue != null) {
                            yearGlue.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastGlue = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastGlue != null) {
                            shoutcastGlue.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcastGlue != null) {
                            shoutcastGlue.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionGlue = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descriptionGlue != null) {
                            descriptionGlue.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the scroll runs after the dialog has laid out its
                                // text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }
                        if (descriptionGlue != null) {
                            descriptionGlue.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem pendingTrackItem = this.pendingTrackItem;
                if (pendingTrackItem != null) {
                    // Live streams are queried by uri with TrackInfoLoader, unless the uri equals
                    // lastBadHtml; in that case empty info is shown at once.
                    if (pendingTrackItem.type.isLiveStream()) {
                        if (hasChangedFrom(pendingTrackItem.uri)) {
                            this.pendingTrackItem = pendingTrackItem;
                            Audio454406StreamInfoListener infoCallback = new Audio454406StreamInfoListener(this, pendingTrackItem);
                            TrackInfoLoader task = new TrackInfoLoader(infoCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingTrackItem.uri});
                        } else {    // unchanged, so just show track info
                            showTrackInfo(pendingTrackItem, TrackInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = pendingTrackItem;
                        Audio454406TagInfoListener infoCallback = new Audio454406TagInfoListener(this, pendingTrackItem);
                        // Assets are opened through the asset manager, with the playlist folder as
                        // a prefix when one is set; folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3".
                        if (pendingTrackItem.isAsset()) { // Local asset
                            AssetInfoTask task = new AssetInfoTask(infoCallback);
                            trackInfoTask = task;
                            try {
                                String fileName = pendingTrackItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + '/' + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The fetch state is cleared before the failure runnable is
                                // posted, so nothing treats the fetch as still running.
                                trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio454406TrackInfoFailure(this, pendingTrackItem));
                                }
                            }
                        } else {    // URI only
                            // All other items are read from their uri by FileInfoTask.
                            FileInfoTask task = new FileInfoTask(infoCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingTrackItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, a dismiss runnable is posted instead of starting a
                    // task.
                    if (handler != null) {
                        handler.post(new Audio454406TrackInfoDismiss(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = currentPlaybackOrder();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = shuffleMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMode = repeatItem.getSubMenu();
            if (repeatMode != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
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
                MenuItem modeItem = repeatMode.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group set in requestWritePermissionAndSet, and a grant finishes
     * the sound choice for pendingTrackIndex. The pending choice is cleared afterwards in every
     * case, including a denial and codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_ALARM_SOUND: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable list: a manager status of EXPANDED runs the expansion again,
     * SAVED reloads the JSON with a one-day max age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio454406_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation caused by a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state. The dialog's scroll offset is read from the live view only while
     * the dialog is showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with the START action unless already bound or binding, registers
     * each of the three local receivers that is not yet present, then refreshes the controls.
     * LocalBroadcastManager keeps these broadcasts inside the app's process.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // Player type 0, the same value the play button sends.
                Intent intent = new Intent("com.bramelio.lagump3letralirik.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Mirror of onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels cache sync, stops blinking, unbinds, unregisters the receivers, drops cached views
     * so the next onStart looks them up again, and collapses the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio454406_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopBlinking();
        if (serviceBound || serviceBinding) {
            // Also unbinds while a bind is still pending, since bindService was already called.
            unbindService(playerConnection);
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
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service is on this playlist. STATE_CHANGED
     * updates the controls: Preparing shows the new title and pause, Playing refreshes everything,
     * Paused starts blinking, and Stopped resets the bar and blanks a track title; the rows are
     * then redrawn. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            RecyclerView.Adapter adapter;
            if ("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.STATE");
                intent.getIntExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.bramelio.lagump3letralirik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title already
                // shows a track, the title is blanked instead; a stopped service announcing "Song"
                // while "Song" is shown leaves an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bramelio.lagump3letralirik.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Receives playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's current playlist with the saved modes, sync it into the service, and redraw the
     * list and indicators; a loaded list is also saved again and the controls refreshed.
     * PLAYLIST_NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the
     * spinner, as does every PLAYLIST_EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured against the old playlist before it is replaced. A service with no
                // playlist counts as the same, so an idle service receives the new list below.
                boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
                Playlist currentPlaylist = Audio454406_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentPlaybackOrder());
                    updateRepeatIndicator(currentRepeatMode());
                    savePlaylist();
                    // isSame is only true when audioService is non-null.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After a load the controls are rebuilt, and blinking resumes if the service
                    // is paused on this list.
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
                Playlist currentPlaylist = Audio454406_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentPlaybackOrder());
                    updateRepeatIndicator(currentRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager had a playlist ready.
                collapseRefreshAction();
            } else if ("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf requires the extra to name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback, row by row, in the
     * background. It returns true when anything changed, so onPostExecute redraws the rows. A
     * complete record whose file is gone becomes incomplete; a DOWNLOADED record becomes complete
     * or resets to NONE depending on whether its file exists. With a service present, queued
     * downloads are queued again, PLAYING or STREAMING rows that are not the current item become
     * STOPPED, and the current item takes the service's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; it must be assigned before execute.
         */
        Audio454406 activity;

        @Override
        protected Object doInBackground(Object[] playlistitems) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean mightBePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of a current item.
                    AudioItem currentItem = mightBePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Each loop checks isCancelled, so cancel(true) from onStop ends the scan
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem selected = activity.playlist.getItem(i);
                        if (selected != null) {
                            String fromUri = selected.uri;
                            boolean isCurrentItem = selected.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.complete) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Downloads are queued again only when NetworkState allows them,
                                // and never for live streams or items that are not downloadable.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(selected.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!mightBePlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // the record as it is.
                            if (mightBePlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(fromUri, //
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, //
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(fromUri, //
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; rows that need no change skip
                    // ahead, so they leave result untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem selected = activity.playlist.getItem(i);
                        if (selected != null) {
                            String fromUri = selected.uri;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.complete) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object ret) {
            // The Boolean from doInBackground arrives here; the rows are redrawn only when the
            // task was not cancelled and something changed.
            Boolean result = (Boolean) ret;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
