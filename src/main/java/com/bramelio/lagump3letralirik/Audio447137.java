/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, mirroring its
 * state in a seek bar, play and pause buttons, time labels and a time label that blinks while
 * paused. The playlist is either built in place from resource arrays or, when expandable, obtained
 * from Audio447137_PlaylistManager, which is started with LOAD, EXPAND and SAVE intents and
 * answers with local broadcasts. Service state reaches the screen through the playerConnection
 * callback and AudioServiceReceiver broadcasts, both set up in onStart and released in onStop.
 * Context menu entries set ringtones after permission checks, share text, manage cached downloads
 * and open track info dialogs that are filled in onPrepareDialog.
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
 * Acts as the click listener for its own playback controls and as both listeners of the
 * PlaylistAdapter, because refreshPlaylistView passes this for both adapter callbacks. The item
 * index reported by the adapter is the playlist index used by playTrack and the context menu
 * handlers.
 */
public class Audio447137 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Toggles the visibility of currentTimeView on each tick. It is started when the service
     * reports Paused and stopped through stopBlinking on any other state.
     */
    private BlinkTimer blinkTimer;
    /**
     * Flipped after every blink tick, so consecutive ticks alternate between showing and hiding
     * the time label.
     */
    private boolean blinkVisible;


    private Handler handler;
    /**
     * Posted on the seek bar with a 1000 ms delay and reposts itself only while the service
     * reports playing, so the position refresh stops by itself on pause or stop.
     */
    private Runnable progressUpdater;
    private boolean activityRetained;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;
    /**
     * Starts at a fixed color value and is replaced by applyColorTheme, which runs from onCreate
     * and again from onToolbarSwatchReady; iconTint is derived from it there.
     */
    private int primaryColor = -536870913;
    private int        iconTint = -536870913;

    /**
     * Carries a pending set-sound request across permission dialogs and the system settings
     * screen. The type is 1 for ringtone, 2 for notification and 3 for alarm, and -1 means nothing
     * is pending. Every outcome resets it: grant, refusal, cancel and dialog dismissal.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The showingTrackInfo flag and the trackInfo strings below hold the dialog contents between
     * showTrackInfoDialog and onPrepareDialog. They are written to the instance state, so the
     * dialog can be shown again after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info description. It is read from the dialog's scroll
     * view in onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The loader that is running for the info dialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared when results arrive through showTrackInfoDialog or
     * clearTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. It is saved as a parcelable under GettingTrackInfo,
     * so a fetch that was cut off by recreation is resumed through onPrepareDialog.
     */
    AudioItem pendingTrack;
    /**
     * Compared with a live stream URI in hasNewHtml; when they match, no probe is started. Being
     * volatile, a write made on any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * progressWhenReady records that a refresh animation was requested before that item existed,
     * so it can be replayed once the menu is built.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Set from Playlist.isExpandable on the track type and file arrays. It chooses the
     * manager-based load path in onCreate, triggers saving in onStop and reloading in onRestart,
     * and is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is played once both the playlist and the service are available.
     * It is consumed in refreshPlaylistView or onServiceConnected, whichever has both first.
     */
    private boolean resumeFromStart;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh start. The value -1
     * means no autoplay. It is reset to -1 after its single use.
     */
    private int autoPlayTrackIndex = -1;
    private CacheLoadTask cacheWatcher;
    private LoadStateTask loadStateTask;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private boolean serviceBound;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private Playlist playlist;
    private TextView totalTimeView;

    /**
     * Static, so the values are shared by every instance of this activity in the process.
     */
    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared helper with the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio447137_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercasing "Audio" and appending the suffix always yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 until onCreate resolves it through AppNameResolver. It is used as the app-name fallback
     * in shared text when no track text is available.
     */
    int themeId = -1;

    /**
     * Set when bindService is called and cleared in onStop. It keeps onStart from binding twice
     * while the connection callback is still pending, and lets onStop unbind a bind that has not
     * connected yet.
     */
    private boolean bindRequested = false;

    /**
     * All five flags are true here. They gate both the entries built in onCreateItemContextMenu
     * and the matching branches in onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The last text given to the title view, kept even when the view is not found. Several
     * branches compare it with the no_track string before overwriting it, and it is saved under
     * StatusText.
     */
    private String statusText;

    private boolean canWriteSystemSettings()
    {
        // Below API 23 (M) there is no runtime grant for writing system settings, so the check
        // passes without asking.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone. On such a device the ringtone entry is left out of the context menu and
     * startRingtoneService refuses TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Only the MEDIA_MOUNTED state counts. Read-only or removed storage makes startRingtoneService
     * stop with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Stores the request as pending, then grants storage permission in one of three ways. If
     * permission is missing and a rationale is due, a confirm dialog comes first; if it is missing
     * and no rationale is due, the request goes out directly; if it is already granted, the
     * service starts at once. The type doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to the right sound type. For example, type 2
     * with the permission granted starts the service with TYPE_NOTIFICATION and clears the pending
     * values.
     */
    private void handleSavePermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale flag becomes true after the user has declined once. Only the OK button
            // then raises the system request, and it uses pendingRequestCode, which equals type
            // here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        switch (buttonId)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio447137.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel and any other button share the reset path, so no stale
                            // request is left for onRequestPermissionsResult or onActivityResult
                            // to act on.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types outside 1 to 3 start nothing, but the pending values are still cleared below.
            switch (type)
            {
                case 1:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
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
     * Asks the playlist manager to load the saved JSON playlist, accepting a stored copy only if
     * it is younger than maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter falls back to requestPlaylistExpand. A maxAge
     * of 0 is passed when track info is pending.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.action.LOAD", null, this,
            Audio447137_PlaylistManager.class);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME",
            "Audio447137_playlist.json");
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Clears the fetch state at once, then posts the dialog update to the handler created on the
     * main thread in onCreate, so it can be called from loader callbacks. Without a handler
     * nothing is shown. onPrepareDialog also calls it directly with TrackInfo.empty() for a stream
     * that is not probed.
     */
    void showTrackInfoDialog(AudioItem track, TrackInfo loadedTrack)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            final AudioItem item = track;
            final TrackInfo loaded = loadedTrack;
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Drops the managed progress dialog entirely, so the next
                    // showDialog(GET_TRACK_INFO) builds a fresh one and onPrepareDialog starts a
                    // new fetch.
                    removeDialog(DialogId.GET_TRACK_INFO);

                    String shoutcast;
                    // TrackInfo.empty() is compared by identity and means there is no stream
                    // data. With data, the stream title follows the track title after a blank
                    // line, and the listener and bitrate lines fill the stream section.
                    if (loaded != null && loaded != TrackInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // With stream data, an item titled "Radio" and a stream title "Song" give
                        // "Radio", a blank line, then "Song". An empty stream title leaves just
                        // "Radio".
                        if (loaded.getTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + loaded.getTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status selects the online text. Each following line formats
                        // one count or the bitrate into its own resource string, joined by the
                        // platform line separator.
                        shoutcast = getString((loaded.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine + getString(R.string.metadata_current_listeners, loaded.currentListeners, loaded.uniqueListeners);
                        shoutcast += newLine + getString(R.string.metadata_peak_listeners, loaded.peakListeners);
                        shoutcast += newLine + getString(R.string.metadata_max_listeners, loaded.maxListeners);
                        shoutcast += newLine + getString(R.string.metadata_bitrate, loaded.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections and shows only title, stream data and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TrackInfo);
                    hasNewHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrack = null;
    }
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }
    /**
     * Empty: showDialog(DialogId.TrackInfo) fills the views in onPrepareDialog.
     */
    void updateTrackInfoViews()
    {
    }

    /**
     * Builds the listening_to text for sharing from the title plus any of album, artist and the
     * year field, which sits in the local named shoutcast. Title "Song", album "A", no artist and
     * year "1999" give "Song (A, 1999)". Title "Song" with only artist "B" gives "Song (B)". With
     * an empty title, the URI alone is used; with a null item, an empty string is formatted in.
     * The result always passes through the listening_to format string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
                // The parenthesised part is added only when at least one of the three parts is
                // non-empty, and entries are comma-joined in the order album, artist, year.
                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasShoutcast)
                            title += ", " + shoutcast;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasShoutcast)
                            title += ", " + shoutcast;
                    }
                    else if (hasShoutcast)
                    {
                        title += shoutcast;
                    }
                    title += ")";
                }

                // For URL items the URI follows the parentheses, separated by a space, so the
                // shared text carries a link.
                if (item.isUrl())
                    title += (title.length() > 0 ? " " : "") + item.uri;

                text = title;
            }
            else
            {
                String u = item.uri;
                if (u != null && u.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Re-finds the seek bar on each call because onStop clears the field. The controls are enabled
     * only when the service holds this activity's playlist. They then show duration and position,
     * with -1 shown as 0:00, and schedule the progress updater if playing. Otherwise every control
     * is reset to the idle state and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean enabled = false;
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                enabled = true;

                String text;
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it reads no_track. Error messages and stream titles that
                    // arrived by broadcast therefore survive a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        text = TimeFormat.format(duration);
                    else
                        text = "0:00";
                    setTotalTimeText(text);

                    // One delayed post starts the self-repeating refresh loop in progressUpdater;
                    // pausing ends the loop because the updater stops reposting.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each enabled refresh. Only drags by the user
                // seek, and only while this playlist is the service's; the time label follows the
                // drag as long as a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService == null)
                                return;

                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTimeText(getTimeTextFor(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
            }

            if (!enabled)
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();

                // Idle state also redraws the rows, so no row keeps showing a playing or paused
                // marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                // With the controls enabled, the icon follows the service's real playing flag
                // rather than the broadcast state.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved state and later no_track
     * comparisons see the text even when the view is absent.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
        }
    }
    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.STATE");
                intent.getIntExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(stateString);
                // Preparing shows pause with position 0:00. Stopped resets the controls and clears
                // the title. Playing refreshes everything from the service. Paused shows play and
                // starts blinking the time label.
                switch (ps)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop and not yet found again, so
                        // Stopped looks it up before resetting it.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // An empty title is used for a stop, except that a no_track title is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so each row's play or pause marker matches
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0, moving the bar to the start.
                    int position = intent.getIntExtra("com.bramelio.lagump3letralirik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(getTimeTextFor(position));
                }
            }
            else if ("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // A stopped player keeps the title cleared
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                {
                    // Missing or empty now-playing text is shown as no_track.
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            }
            else if ("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.bramelio.lagump3letralirik.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the current title untouched.
                String errorMessage = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
    /**
     * Checks run in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, and telephony for TYPE_RINGTONE only. Each failure shows a long toast and returns.
     * Success hands item, folder and type to SetRingtoneService. For example, TYPE_NOTIFICATION on
     * a device without telephony passes, because the telephony check applies only to ringtones.
     */
    private void startRingtoneService(int trackIndex, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        else
            item = null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            int duration;
            duration = Toast.LENGTH_LONG;
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Hands the manager an empty playlist shell carrying name, modes and owner through the static
     * setLoadedPlaylist, then sends EXPAND with the resource array ids. The manager is told to
     * save after expanding, which is why the PLAYLIST_EXPANDED branch does not save again. The
     * refresh animation started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand()
    {
        Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio447137_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        // Same name as the playlist built from resources in onCreate.
        expander.name = "Audio447137/playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio447137_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447137_track_files);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447137_track_titles);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447137_track_descriptions);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447137_track_types);
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447137_playlist.json");
        intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row. It then consumes autoplay or resumeFromStart. Playback starts only if
     * the service is stopped, or is paused on a different playlist. Example: autoPlayTrackIndex 3
     * while the service is paused on another playlist plays track 3. Paused on this playlist,
     * nothing plays and the index is still cleared.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            int rowResId = R.layout.audio_list_row_audio447137;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowResId));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistPlaying))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (resumeFromStart)
                {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying))
                        playTrack(0);
                }
                else
                {
                    // Without autoplay or resume there is nothing to consume, so the method ends
                    // early.
                    return;
                }
            }

            resumeFromStart = false;
        }
    }
    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed preferences name, separate from the scroll
     * data in getPreferences.
     */
    private SharedPreferences getActivityPrefs()
    {
        return getSharedPreferences("com.bramelio.lagump3letralirik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. Because getSavedRepeatMode defaults to OFF, the fallback to the
     * playlist, the service and finally OFF applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * Same order as the repeat mode: saved preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * valueOf throws if the stored string names no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences shp = getActivityPrefs();
        if (shp != null)
        {
            String modeString = shp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences shp = getActivityPrefs();
        if (shp != null)
        {
            String modeString = shp.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * bindRequested it decides whether to bind or unbind.
     */
    private boolean serviceConnection;
    /**
     * On connect, the service is taken from the binder and the controls are refreshed, with
     * blinking resumed if paused. The playlists are then reconciled: a service with no tracks
     * receives this playlist, and a service already holding the same playlist has its instance
     * adopted here, so index and state come from the service. Pending autoplay, or resume from the
     * start, runs next, and the icons are set from the effective modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The service reference can be null, and each later use checks it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceConnection = true;
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        // The service's instance replaces the local one, so the list shows the
                        // service's current track and order.
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }

                // Autoplay of a chosen track takes precedence over resuming from track 0, and each
                // flag is cleared after its one use.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    resumeFromStart = false;
                }
                else if (resumeFromStart)
                {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }

            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceConnection = false;
        }
    };

    /**
     * On connect, the cache service is pointed at its working file and this screen's own cache
     * file is merged into it. On disconnect, the bound flag and the watcher are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio447137_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * Reads the first visible row saved by saveScrollPosition from this activity's own
     * preferences, with 0 when none is stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }
    /**
     * Saves the first completely visible row, using 0 when no row is fully visible, along with the
     * playlist's player state and current index. commit writes synchronously before returning.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    /**
     * Requires a bound cache service and a non-empty name, then checks the cache path on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }
    /**
     * Runs in the background to bring the cache entries of every playlist track in line with the
     * files on disk and with the service's playback state. doInBackground reports whether anything
     * changed, and onPostExecute then redraws the list. The activity field must be assigned before
     * execute, because doInBackground dereferences it at once. The loop checks isCancelled on each
     * track, so onStop's cancel stops it between tracks.
     */
    final class LoadStateTask extends AsyncTask
    {
        Audio447137 activity;

        @Override
        protected void onCancelled()
        {
        }
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, so false
            // is returned.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cache = activity.audioCacheService;
                }
                return changed;
            }

            // The network flag is read once, so every track in the pass sees the same answer.
            boolean autoDownload = NetworkState.isDownloadAllowed();
            if (activity.audioService != null)
            {
                boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When this playlist is not the service's, an empty item stands in for the current
                // track, so isSameAs matches no track.
                AudioItem currentTrack = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null)
                        continue;
                    String path = track.uri;
                    boolean isCurrentTrack = track.isSameAs(currentTrack);
                    if (activity.audioCacheService.containsItem(path))
                    {
                        CacheItem item = activity.audioCacheService.getItem(path);
                        // A complete entry stays complete only while its file still exists.
                        if (item.complete)
                        {
                            if (!activity.cachedFileExists(item.fileName))
                            {
                                activity.audioCacheService.setItemComplete(path, false);
                                changed = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (activity.cachedFileExists(item.fileName))
                                activity.audioCacheService.setItemComplete(path, true);
                            else
                                activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                            changed = true;
                        }

                        CacheItem.CacheState cacheState = item.state;
                        // Queued downloads are restarted only when the network state allows
                        // downloads and the track is downloadable and not a live stream.
                        if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                            if (track.isDownloadable() && !track.type.isLiveStream())
                            {
                                activity.audioCacheService.queueDownload(track.uri);
                            }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                            (!playlistIsCurrent || !isCurrentTrack))
                        {
                            activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current track's mark follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. A stopped service leaves it unchanged.
                    if (playlistIsCurrent && isCurrentTrack)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            activity.audioCacheService.setItemState(path,
                                activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changed = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                // Without a service only the file checks run, and playback marks are left as they
                // are.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null)
                        continue;
                    String path = track.uri;
                    if (activity.audioCacheService.containsItem(path))
                    {
                        CacheItem item = activity.audioCacheService.getItem(path);
                        if (item.complete)
                        {
                            if (activity.cachedFileExists(item.fileName))
                                continue;
                            activity.audioCacheService.setItemComplete(path, false);
                        }
                        else
                        {
                            if (item.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (activity.cachedFileExists(item.fileName))
                                activity.audioCacheService.setItemComplete(path, true);
                            else
                                activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }

            return changed;
        }
        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task does not touch the UI even if it finished its work.
            Boolean changed = (Boolean) result;
            if (isCancelled())
                return;

            if (changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * SEQUENTIAL shows the shuffle icon in the inactive iconTint. SHUFFLE keeps the current
     * drawable and tints it with primaryColor. A null view leaves nothing to update.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }
    /**
     * Shuffles the local playlist, then the service's playlist only if its order differs from the
     * local one. When both are the same instance, the order already matches and it is not shuffled
     * a second time. The mode is stored under PLAYLIST_MODE, and a non-empty message is shown as a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        Playlist svcPlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist))
                    svcPlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences shp;
        SharedPreferences.Editor editor;
        shp = getActivityPrefs();
        if (shp != null)
        {
            editor = shp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }
    /**
     * OFF uses the plain repeat icon in the inactive tint. ONE_TRACK switches to the repeat-one
     * icon in primaryColor. ALL_TRACKS uses the plain icon in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }
    /**
     * Applied to the service and the local playlist, then stored under REPEAT_MODE so
     * getEffectiveRepeatMode returns it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences shp;
        SharedPreferences.Editor editor;
        shp = getActivityPrefs();
        if (shp != null)
        {
            editor = shp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }
    /**
     * A primaryColor of -1 means the color is derived from the toolbar theme's control color. If
     * no toolbar theme is set, the previous primaryColor stays. onCreate passes -1 and
     * onToolbarSwatchReady passes the swatch title color. iconTint is the theme's inactive variant
     * of primaryColor and is used for the shuffle and repeat icons; the other controls use
     * primaryColor itself.
     */
    private void applyColorTheme(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        iconTint = this.primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView pb;
        pb = findViewById(R.id.play);
        if (pb != null)
            pb.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        pb = findViewById(R.id.pause);
        if (pb != null)
            pb.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv;
        tv = findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.primaryColor);
        tv = findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.primaryColor);

        pb = findViewById(R.id.prev);
        if (pb != null)
            pb.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        pb = findViewById(R.id.next);
        if (pb != null)
            pb.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        pb = findViewById(R.id.indicator_shuffle);
        if (pb != null)
            pb.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        pb = findViewById(R.id.indicator_repeat);
        if (pb != null)
            pb.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        tv = findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.primaryColor);
    }
    /**
     * Pause is shown only when playing and this playlist is the service's; otherwise play is
     * shown. A found button pair therefore has exactly one visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean enablePlayPause = isPlaying && isCurrentPlaylistPlaying();
        ImageView iv;

        iv = null;
        if (playButton ==null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            iv = playButton;
            if (enablePlayPause)
                iv.setVisibility(View.GONE);
            else
                iv.setVisibility(View.VISIBLE);
        }

        iv = null;
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            iv = pauseButton;
            if (enablePlayPause)
                iv.setVisibility(View.VISIBLE);
            else
                iv.setVisibility(View.GONE);
        }
    }
    /**
     * A null URI is never new. Any URI that differs from lastBadHtml is.
     */
    private boolean hasNewHtml(String trackUrl)
    {
        return (trackUrl != null && !trackUrl.equals(lastBadHtml));
    }
    private static String getTimeTextFor(int position)
    {
        return TimeFormat.format(position);
    }

    /**
     * After an explanation dialog, opens the system screen that grants this package write access
     * to settings. The result comes back through onActivityResult with code 50, which passes the
     * pending type and track to handleSavePermission.
     */
    private void handleWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId)
            {
                switch (buttonId)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        //noinspection InlinedApi
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bramelio.lagump3letralirik"));
                        startActivityForResult(intent, RequestCode.WriteSystemSettings);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup order matters. The control stub is inflated before the buttons are looked up, the
     * handler and runnables exist before any refresh can post them, and saved state is restored
     * before the playlist load path is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio447137_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Created on the main thread, so runnables posted from loaders run on it.
        handler = new Handler();
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run()
            {
                TextView tv = currentTimeView;
                if (tv != null)
                {
                    tv.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }}
        );
        // Mirrors the refresh in refreshPlaybackUi but only updates position. A -1 position is
        // passed to the seek bar as it is, while the label shows 0:00.
        progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService == null)
                    return;

                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getTimeTextFor(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
        if (playButton ==null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn;
        btn = findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppNameResolver.getAppNameResId(this);
        }
        boolean trackInfoPending = false;
        // trackInfoPending becomes true when the dialog was showing or a fetch was under way. The
        // playlist load below then uses a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so rotating the screen does not replay
        // the track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;
        // If the manager is already loading, no second load is started; only the refresh animation
        // is resumed while it is expanding. A result that arrives later is picked up by
        // PlaylistManagerReceiver.
        if (Audio447137_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction =
                    Playlist.isExpandable(this, R.array.Audio447137_track_types,
                        R.array.Audio447137_track_files);
            if (Audio447137_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio447137_track_types, R.array.Audio447137_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A day old cache is fine unless track info is being shown
                loadPlaylistWithMaxAge((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio447137/playlist_12";
                expander = expander.fromResources(this, R.array.Audio447137_track_files, R.array.Audio447137_track_titles,
                    R.array.Audio447137_track_descriptions, R.array.Audio447137_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 makes applyColorTheme derive colors from the toolbar theme until the swatch arrives.
        final int primaryColor = -1;
        applyColorTheme(primaryColor);
    }
    /**
     * If the refresh item is not created yet, the request is only remembered and
     * onCreateOptionsMenu replays it. Otherwise the item's action view is expanded and the flag is
     * cleared.
     */
    private void startRefreshAnimation()
    {
        boolean progressWhenReady = false;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            progressWhenReady = true;
        }
        this.progressWhenReady = progressWhenReady;
    }
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }
    /**
     * Keeps the share item as an always-visible action with its icon when enabled, and keeps the
     * refresh item only for expandable playlists, replaying a pending animation on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        int menuId = R.menu.audio_list_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);

        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Checks the radio entries that match the effective modes. For repeat, OFF is the default when
     * neither ONE_TRACK nor ALL_TRACKS applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Repeat choices need a playlist. The shuffle choices leave handled false, so the base class
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                    break;
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text uses the service's now-playing text, plus the URI of a URL item, when a
            // track is loaded. Otherwise it describes the playlist's current item. If the text is
            // empty, it falls back to listening_to with the app name.
            case R.id.share:
            {
                String text = "";

                String track = null;
                if (audioService != null && audioService.hasTrack())
                {
                    track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                        !track.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, track);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl())
                        text += (text.length() > 0 ? " " : "") + currentItem.uri;
                }
                else
                {
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            text = describeTrack(currentItem);
                        }
                    }
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNameResolver.getName(this, themeId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            // The scroll row is saved before the expand request, so the refreshed list can reopen
            // at the same place.
            case R.id.refresh:
                saveScrollPosition();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }
    /**
     * The item id is the track index given in onCreateItemContextMenu, and -1 goes to the base
     * class. Track info only records the track; showDialog then reaches onPrepareDialog, which
     * starts the loader.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == GroupId.ViewTrackInfo)
        {
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    pendingTrack = track;
                    showDialog(DialogId.GET_TRACK_INFO);
                }
            }
            return true;
        }

        boolean trackEvent = false;
        switch (groupId)
        {
            // Write-settings access is checked before storage permission. The numbers 1, 2 and 3
            // passed on match the RequestCode constants used for the permission results.
            case GroupId.SetRingtone:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSystemSettings())
                        handleSavePermission(1, itemId);
                    else
                        handleWriteSettingsPermission(1, itemId);
                }
                break;
            case GroupId.SetNotification:
                if (notificationMenuEnabled)
                {
                    if (canWriteSystemSettings())
                        handleSavePermission(2, itemId);
                    else
                        handleWriteSettingsPermission(2, itemId);
                }
                break;
            case GroupId.SetAlarm:
                if (alarmMenuEnabled)
                {
                    if (canWriteSystemSettings())
                        handleSavePermission(3, itemId);
                    else
                        handleWriteSettingsPermission(3, itemId);
                }
                break;
            case GroupId.Share:
            {
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            String text = describeTrack(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppNameResolver.getName(this, themeId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                        startActivity(shareIntent);
                }
                break;
            }
            // Download and then play. A PLAY intent for the service, carrying track, playlist id,
            // manager prefix, title and a pending playlist-load intent, is wrapped in a
            // PendingIntent that the cache service fires when the download completes. Each
            // PendingIntent gets its own request code from RequestCodes.next(), so they do not
            // replace each other.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.bramelio.lagump3letralirik.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio447137_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TITLE", title);
                        Intent loadIntent = Audio447137_PlaylistManager.newLoadIntent(this, "Audio447137_playlist.json");
                        playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // With the cache service bound the call is direct. Otherwise the
                                // same request goes out as a DOWNLOAD intent with the autoplay
                                // extras.
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without playing. It queues on the bound cache service, or sends a DOWNLOAD
            // intent with autoplay off when the service is not bound.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
                break;
            }
            case 14:
            case 15:
                playTrack(itemId);
                trackEvent = true;
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning. The current track is sought to 0 and its stored progress
            // reset. Any other track only has its stored progress reset, which needs the cache
            // service.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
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
            // Deletes the cached file directly through the bound service, or through a DELETE
            // intent when the service is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }
    /**
     * Back from the write-settings screen, a grant resumes the pending request through
     * handleSavePermission, which may still ask for storage permission. A refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RequestCode.WriteSystemSettings)
        {
            if (canWriteSystemSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    handleSavePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The dialog scroll offset is read live only while the dialog is showing. Otherwise the key is
     * omitted and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed, unless a bind is already
     * connected or requested. Each receiver is registered only when its field is null, matching
     * the unregister and null-out in onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnection)
        {
            if (!bindRequested)
            {
                bindRequested = true;

                Intent intent;
                intent = new Intent("com.bramelio.lagump3letralirik.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED");
            filter.addAction("com.bramelio.lagump3letralirik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }
    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent.
     */
    private void savePlaylist()
    {
        Intent i;
        i = new Intent("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.action.SAVE", null, this,
            Audio447137_PlaylistManager.class);
        i.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447137_playlist.json");
        Audio447137_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }
    /**
     * Acts only once the time label has been found. The label is forced visible so a stop never
     * leaves it hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            if (currentTimeView != null)
            {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Saves an expandable playlist unless a save is already running, cancels the state task and
     * unbinds even a bind still in flight. The receivers are released, and the cached views are
     * nulled so refreshPlaybackUi and setTrackTitleText find them again on the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio447137_PlaylistManager.isSaving(this))
            savePlaylist();

        if (loadStateTask != null) {
            loadStateTask.cancel(true);
            loadStateTask = null;
        }

        stopBlinking();
        // Unbinds once a bind was asked for, also before its connection arrived.
        if (serviceConnection || bindRequested)
        {
            unbindService(playerConnection);
            serviceConnection = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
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
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Handles the manager's answers. LOADED and EXPANDED both replace the playlist, reapply the
     * saved modes over the file's own and sync the service. Only LOADED saves here, because EXPAND
     * was requested with save-after-expanding. NOT_LOADED falls back to expanding, and an
     * ERROR_EXPANDING status ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistPlaying;
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist. A service with no playlist also counts, letting it take the new
                // list.
                playlistPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio447137_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    // The loaded repeat and shuffle values are overwritten with the effective
                    // ones, so saved preferences survive a reload.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    savePlaylist();

                    if (playlistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                requestPlaylistExpand();
            }
            else if ("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistPlaying;
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                playlistPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio447137_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (playlistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws if the status extra names no PlaylistStatus constant.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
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
    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        // Callers assign the playlist field before calling, so playlist and newPlaylist are the
        // same object here. If the service holds a different but matching playlist, the current
        // track is carried over. The service's own index is kept when it still points at its
        // current item; otherwise the item is looked up, first by identity and then by URI.
        // Example: the service plays "b.mp3", which moved from index 1 to index 4 in the new list,
        // so index 4 becomes current. A list that does not match is left unsynced.
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null)
        {
            Playlist.validate();
            if (!activePlaylist.isEqualTo((Object) playlist))
            {
                if (!activePlaylist.isSamePlaylist(newPlaylist))
                    return;

                int currentTrackIndex = activePlaylist.getCurrentIndex();
                if (currentTrackIndex == -1 ||
                    !AudioItem.areSame(activePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null)
                    {
                        currentTrackIndex = newPlaylist.indexOf(currentTrack);
                        if (currentTrackIndex == -1)
                            currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                    }
                    else
                    {
                        currentTrackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentTrackIndex))
                    newPlaylist.setCurrentIndex(currentTrackIndex);
            }
            // The new playlist takes the service's playback state before being installed.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The scroll row is saved on every pause, so restoreScrollPosition can reopen the list
        // there.
        super.onPause();
        saveScrollPosition();
        activityRetained = false;
    }

    /**
     * On return to the screen, an EXPANDED status triggers a fresh expand and a SAVED status
     * reloads the stored file, accepting a copy up to 86,400,000 ms old, which is one day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio447137_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // A running loader is cancelled, so it cannot deliver into a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Play hands this playlist to the service and starts at its current index, or 0 without a
     * playlist. Prev and next go to the service when this playlist is current; otherwise they only
     * move the local index and redraw the rows. Shuffle toggles between two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        Intent intent;
        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylistPlaying())
                {
                    intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying())
                {
                    intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Set from the display rotation in onCreate.
     */
    private int lastRotation = -1;

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index < 0)
            return;

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track index as its item id, which onContextItemSelected reads back. The
     * track info entry appears only when the item exists, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem contextItem = null;
            contextItem = playlist.getItem(index);
            if (contextItem != null)
            {
                menu.setHeaderTitle(contextItem.title);
                menu.add(GroupId.ViewTrackInfo, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(GroupId.SetRingtone, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(GroupId.SetNotification, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(GroupId.SetAlarm, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(GroupId.Share, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the type from handleSavePermission, so 1, 2 and 3 map to ringtone,
        // notification and alarm. Pending values are cleared afterwards in every case.
        switch (requestCode)
        {
            case RequestCode.WriteExternalStorageRingtone:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case RequestCode.WriteExternalStorageNotification:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RequestCode.WriteExternalStorageAlarm:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both dialogs are managed. The TrackInfo view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll offset. OK and cancel both clear
     * showingTrackInfo, so a dismissed dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DialogId.TrackInfo:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, clickListener);
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case DialogId.GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only while a loader is running, so a result already on
                        // its way is not discarded.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DialogId.GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections follows one rule: non-empty text shows its heading, divider
        // line and text, and empty or null text hides all three. A missing title shows
        // track_has_no_title instead.
        if (id == DialogId.TrackInfo && showingTrackInfo && trackInfoView != null) {
            TextView title = trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView info = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoArtist);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (info != null)
                    info.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            info = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoAlbum);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (info != null)
                    info.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            info = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoYear);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (info != null)
                    info.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            info = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoShoutcast);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (info != null)
                    info.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            info = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoDescription);
                    info.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting defers the scroll until the description text has been laid out,
                        // so the saved offset can be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (info != null)
                    info.setVisibility(View.GONE);
            }
        }
        else if (id == DialogId.GET_TRACK_INFO)
        {
            // Live streams are probed with TrackInfoLoader, assets are read with AssetInfoTask,
            // and other tracks with FileInfoTask. Each result returns through the listener or
            // callback built for the track.
            AudioItem info = pendingTrack;
            if (info != null)
            {
                // A live stream is probed only when its URI differs from lastBadHtml. Otherwise
                // the dialog opens with an empty TrackInfo.
                if (info.type.isLiveStream())
                {
                    if (hasNewHtml(info.uri))
                    {
                        pendingTrack = info;
                        TrackInfoCallback callback = new TrackInfoCallback(this, info);
                        TrackInfoLoader probeTask = new TrackInfoLoader(callback);
                        trackInfoTask = probeTask;
                        probeTask.execute(new String[]{info.uri});
                    }
                    else
                    {
                        showTrackInfoDialog(info, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingTrack = info;
                    TrackInfoReadyListener listener = new TrackInfoReadyListener(this, info);
                    if (info.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String filename = info.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name. Folder
                            // "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
                            // opens "a.mp3".
                            filename = folder == null || "".equals(folder) ?
                                filename :
                                folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // reset is posted for the track instead of starting a task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                                handler.post(new TrackInfoReset(this, info));
                        }
                    }
                    else
                    {
                        FileInfoTask streamTask = new FileInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{info.uri});
                    }
                }
            }
            else
            {
                // With no pending track, for example after recreation without saved state, a
                // failure is posted instead.
                if (handler != null)
                    handler.post(new TrackInfoFailure(this));
            }
        }
    }
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    /**
     * A single Toast is reused, so rapid toggles replace the text rather than queue several
     * toasts.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            Toast toast = this.toast;
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                this.toast = toast;
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    private Toast toast;
    /**
     * The same listener serves OK and Cancel and tells them apart by button id; back or outside
     * taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    /**
     * Sets the playlist index first, then reads the item through the adapter. Without an adapter
     * or item nothing plays. The play intent is sent, followed by a bind if none is connected, or
     * a UI refresh otherwise. trackTitleView is cleared so the next title update looks the view up
     * again.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item;
        PlaylistAdapter adapter;

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                trackTitleView = null;
                if (!serviceConnection)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor)
    {
        // -1 means the swatch supplied no color, and the control bar's background is then left
        // unchanged.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout cz = findViewById(R.id.music_controls);
            if (cz != null)
                cz.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(titleColor);
    }

    /**
     * Codes 1 to 3 match the type numbers that handleSavePermission passes as permission request
     * codes. Code 50 is used only for the write-settings screen result.
     */
    private static final class RequestCode
    {
        private RequestCode() {}
        public static final int WriteExternalStorageRingtone = 1;
        public static final int WriteExternalStorageNotification = 2;
        public static final int WriteExternalStorageAlarm = 3;

        public static final int WriteSystemSettings = 50;
    }

    /**
     * Group ids of the context menu entries built in onCreateItemContextMenu. Groups 11 to 19 are
     * handled by number in onContextItemSelected.
     */
    private static final class GroupId
    {
        private GroupId() {}
        public static final int ViewTrackInfo = 6;
        public static final int SetRingtone = 1;
        public static final int SetNotification = 2;
        public static final int SetAlarm = 3;
        public static final int Share = 4;
    }

    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog.
     */
    private static final class DialogId
    {
        private DialogId() {}
        public static final int TrackInfo = 2;
        public static final int GET_TRACK_INFO = 3;
    }
}
