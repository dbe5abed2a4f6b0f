/*
 * Shows a list of audio tracks and drives a bound AudioService through play, pause, previous,
 * next, shuffle and repeat controls. The playlist is built at once from four parallel resource
 * arrays, or, when Playlist.isExpandable allows, requested from Audio458082_PlaylistManager, whose
 * local broadcasts return it through its static current-playlist holder. Service broadcasts update
 * the seek bar, times and title only while the service plays this screen's playlist. onStart binds
 * the service and registers the receivers, and onStop undoes both. A row context menu sets
 * ringtones through SetRingtoneService after permission steps, shares tracks, or opens a track
 * info dialog filled by background tasks.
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for every transport and indicator button and as both row listeners of
 * PlaylistAdapter; refreshPlaylistView passes this activity as context and as both listener roles
 * when it creates the adapter.
 */
public class Audio458082 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    //
    // Constants and static variables.
    //
    private static boolean retainEnabled = true;

    //
    // Instance variables.
    //

    int themeIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found. Several
     * handlers compare it with the no_track string to decide whether a real title is showing, and
     * it is saved as StatusText and put back into the view by onCreate after recreation.
     */
    private String statusText;

    /**
     * One helper shared by every instance of this class; it is only asked whether the parent
     * screen is reachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Obtained in onCreate. All three receivers go through it, so they get only broadcasts sent
     * inside this app's process, and they must be unregistered through the same instance in
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels this task with interruption allowed and drops the reference; a cancelled pass
     * stops at its next loop check and skips the redraw.
     */
    private CacheSyncTask cacheTask;

    // Services and service communication objects.
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between onStart and onStop; onStart checks for null
     * first so a receiver is never registered twice, and onStop nulls it after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Both set by cacheConnection. While cacheService is null the download, queue and delete menu
     * actions send intents to AudioCacheService instead of calling it, the sync task checks
     * nothing and cachedFileExists returns false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    // State information for service operation.
    private int pendingRequestType = -1, pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick mode toggles replace the visible text instead of
     * stacking several toasts.
     */
    private Toast toast = null;
    /**
     * Both start equal and are overwritten by applyTheme, first from the toolbar theme in onCreate
     * and again with the swatch color in onToolbarSwatchReady; the controls and mode indicators
     * pick one of the two.
     */
    private int activeTintColor = -536870913, inactiveTintColor = -536870913;

    //
    // Variables for service connection state.
    //

    // The bound/started state and toolbar swatch color.
    private boolean serviceBound = false, serviceStarting = false;
    /**
     * Holds the status bar color from the last onToolbarSwatchReady call that did not pass -1; it
     * is also painted as the media controls background.
     */
    private int toolbarSwatchColor;

    //
    // Simple control for blinking current time when music is paused.
    //

    private boolean blinkVisible = false;

    // Toggles visibility of the TextView id time_current.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            // Runs on each BlinkTimer tick. currentTimeView is looked up lazily by
            // setCurrentTimeText, so until that happens a tick does nothing and blinkVisible keeps
            // its value.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so a start from false hides the label on the first tick
                // and shows it on the second, giving the paused time label its blink.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the constructing thread's looper, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the main thread even when showTrackInfo is called from another
     * thread.
     */
    private final Handler handler = new Handler();

    //
    // Flags for track actions available in context menu.
    //

    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true;
    /**
     * Read by onCreateOptionsMenu: true keeps the share item as an always-shown action with its
     * icon, false removes it from the menu.
     */
    private boolean shareActionVisible = true;

    //
    // Playlist and list view.
    //

    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask cacheLoadTask;

    // Flags for activity lifecycle.
    private boolean refreshPending;
    /**
     * configRetained is true from onRetainCustomNonConfigurationInstance until the next onPause.
     * startProgressWhenReady remembers a spinner request made before the menu exists.
     * needRefreshAction keeps the refresh item in the options menu, and playlistRefreshable marks
     * a playlist the manager can expand, which onStop saves and onRestart reloads. The last three
     * survive recreation through the saved instance state.
     */
    private boolean configRetained, startProgressWhenReady, needRefreshAction, playlistRefreshable;
    /**
     * Row to play once both the playlist and the service exist, taken from the launch intent's
     * AutoPlayTrack extra on a fresh start; -1 means none. refreshPlaylistView or
     * onServiceConnected, whichever gets there with both ready, uses it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    // User interface elements.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    /**
     * View references are found lazily with findViewById and cached. onStop nulls trackTitleView
     * and seekBar, and playTrack nulls trackTitleView, so the next use looks them up again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    //
    // Track info dialog.
    //

    private static final int DIALOG_CODE_TRACK_INFO = 2;
    /**
     * Managed dialog ids: 2 is the filled track info dialog and 3 the indeterminate progress
     * dialog shown while a task reads the information. Showing id 3 is what starts the read, in
     * onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog for id 2; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;

    /**
     * Values shown by the track info dialog. onPrepareDialog hides the heading, divider and text
     * of any section whose value is null or empty, except the title, which falls back to
     * track_has_no_title. All six are saved and restored across recreation.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, reapplied after layout by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onPrepareDialog fills the
     * views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose information is being read. Saved as a Parcelable; on restore it marks the dialog
     * as being prepared, which makes onCreate pass an age limit of 0 when it loads an expandable
     * playlist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task; cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address compared by isNewHtml; a live stream whose address equals it skips the metadata
     * query. Declared volatile so a write on one thread is seen by reads on another, and kept
     * across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    //
    // STATIC METHODS
    //

    private static String eventName() {
        // Lowercases the constant, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    //
    // PRIVATE INSTANCE METHODS.
    //

    // Starts the refresh action's progress display, or remembers to start it once the menu item exists.
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Expanding the action view of the refresh item shows its progress view; the request
            // is served, so the pending flag is cleared.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // No menu yet: onCreateOptionsMenu sees this flag once it finds the refresh item and
            // calls back here. The flag is also saved in the instance state, so a requested
            // spinner survives rotation.
            startProgressWhenReady = true;
        }
    }

    // Stops the refresh action's progress display.
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when no menu item exists, so a menu created later does not start a spinner
        // for a refresh that already ended.
        startProgressWhenReady = false;
    }

    // Returns true if the external storage media is mounted.
    private static boolean isExternalStorageMounted() {
        // Check to see if the external storage is mounted.
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY
        // and yields false, which blocks setting a ringtone.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Returns true if the audio service is playing this activity's playlist.
    private boolean isPlayingThisPlaylist() {
        // False whenever the service is unbound or the playlist not yet built; otherwise the
        // decision is Playlist.isSamePlaylist against the service's current playlist. Most UI
        // updates driven by the service are gated on this.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Saves the current list scroll position in preferences.
    private void saveListState() {
        // Save current scroll position.
        if (layoutManager != null) {
            // Index of the first row shown in full; -1 comes back when no row is fully visible,
            // for example with an empty list, and is stored as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            // getPreferences is private to this activity, a different file from getAudioPrefs,
            // which holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        // Player state and current index are written alongside the scroll index;
                        // restoreListScroll reads only listIndex.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously and returns only once the values are stored,
                    // which matters because onPause and the refresh action call this right before
                    // the screen may go away or the list be replaced.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls the list back to the saved listIndex, default 0. It runs after every adapter bind or
     * playlist swap in refreshPlaylistView, so with a saved index of 7 each reload brings row 7
     * back into view.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Binds the current playlist to the list, restores the scroll, then may start playback.
     * Returns at once while the RecyclerView has not been found.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // If list is not bound to adapter, create and bind.
        if (recyclerView.getAdapter() == null) {
            // First call: the adapter is created with this activity as context and as both
            // listeners. Later calls only swap the playlist into the existing adapter, so the
            // RecyclerView keeps its adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.bramelio.lagump3letralirik.R.layout.audio_list_row_audio458082);
            recyclerView.setAdapter(adapter);
        } else {
            // List is already bound, so changes can be dynamic.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Play first track if requested.
        if (playlist != null && audioService != null) {
            // An auto-play request wins over a pending refresh. Example: autoPlayTrackIndex 2 with
            // the service stopped, or paused on another playlist, plays row 2; with the service
            // playing, or paused on this playlist, nothing starts. The request is consumed either
            // way.
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (!refreshPending) {
                // No request pending: the return skips the reset below, which changes nothing
                // since refreshPending is already false.
                return;
            } else {
                // A pending refresh plays the first row under the same conditions as auto-play.
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
            }

            // Reached only when service and playlist both exist, so one request gives at most one
            // automatic start; without the service the flags wait for onServiceConnected.
            refreshPending = false;
        }
    }

    // Returns the last saved shuffle mode, or null if the preferences are unavailable.
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL, so with preferences present the result is never
            // null and getShuffleMode's fallbacks run only when no preferences object comes back.
            // A stored name that is not a constant makes valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    // Returns the last saved repeat mode, or null if the preferences are unavailable.
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Same rule as the shuffle read: a missing key gives OFF, and an unknown stored name
            // throws IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    // Returns the last saved or default shuffle mode.
    private Playlist.ShuffleMode getShuffleMode() {
        // Fallback order: saved preference, then this screen's playlist, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    // Returns the last saved or default repeat mode.
    private Playlist.RepeatMode getRepeatMode() {
        // Fallback order: saved preference, then this screen's playlist, then the service, then
        // OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    // Starts the audio service and plays the specified track. Binds to the service and refreshes playback-related elements of interface.
    private void playTrack(final int trackIndex) {
        // Make sure current track position is the one passed in.
        if (playlist != null) {
            // Set before anything else, so the selection is remembered even when the service is
            // not bound and nothing plays.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is fetched through the adapter, so before the first refreshPlaylistView there
        // is no adapter, item is null and no intent is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Set active playlist to this one.
            audioService.setPlaylist(playlist);
            // The service gets this playlist from position 0 and without auto-resume
            // before the PLAY intent is sent.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Explicit intent built from the service's own play action and class, carrying the row
            // index. startService makes it a started service, so playback outlives the binding
            // that onStop drops.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clear cached view references.
            trackTitleView = null;

            // Unbound: bind with the same intent and mark the bind in progress so onStart does not
            // bind a second time; onServiceConnected then refreshes the controls. Already bound:
            // refresh now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * This is true only for a non-null address that differs from lastBadHtml.
     */
    private boolean isNewHtml(String newHtml) {
        // With lastBadHtml null every non-null address counts as new, since equals with a null
        // argument is false.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    // Fills the track info dialog values and displays the dialog.
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Cleared on the caller's thread before the posted work, so from here on the instance
        // state no longer records a read in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The dialog changes are posted so they run on the main thread, whatever thread delivered
        // the result.
        if (handler != null) handler.post(new Runnable() {
            public void run() {
                // removeDialog dismisses the progress dialog and forgets it, so the next read
                // creates a fresh one with a new cancel listener.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // Set title
                if (info == null || info == TrackInfo.empty()) {
                    // No information, or the object returned by TrackInfo.empty(): the title is
                    // the item's own and the stream text is blank, so that section stays hidden.
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    // Example: item title Song A with an info title Live Now gives Song A, two
                    // line separators, then Live Now; an empty info title leaves just Song A.
                    trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
                    // Five lines joined by the platform line separator: online or offline from a
                    // nonzero status, current and unique listeners, peak, maximum and bitrate,
                    // each from its string resource.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }

                // Artist, album and year are emptied so their sections are hidden; the description
                // comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A newly shown dialog starts scrolled to the top.
                trackInfoScrollY = 0;

                // Set before showDialog because onPrepareDialog fills the views only while this
                // flag is true.
                showingTrackInfo = true;
                showDialog(DIALOG_CODE_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });
    }

    // Ends a track info fetch: the task and the pending item are dropped, without a cancel.
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // The track info dialog opens at its top.
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Nothing to fill here: showDialog runs onPrepareDialog, which fills trackInfoView.
    void updateTrackInfoViews() {
    }

    /**
     * Checks in order: storage mounted, a playlist present, a valid index, not a live stream, and
     * for ringtones a phone radio. Each failed check shows a long toast and stops; otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            // Get current track.
            AudioItem item = null;
            if (playlist != null) {
                // An index outside the playlist leaves item null, which ends in the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Copy selected track to music folder.
            if (item != null) {
                // Live streams cannot become a sound; the toast names the requested type through
                // getRingtoneTypeName.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds are still
                // allowed on a device without a phone radio.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The outcome comes back as RINGTONE_SET or ERROR broadcasts handled by
                // SetRingtoneReceiver.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second permission step, after write settings. The type and row are stored first, since a
     * permission result carries only the request code; the type doubles as that code, so 1, 2 and
     * 3 match the PERMISSION_REQUEST constants handled in onRequestPermissionsResult.
     */
    private void setRingtoneAfterPermission(int type, int position) {
        pendingRequestType = type;
        pendingItemPosition = position;

        // Verify the app has the storage permission required for this action.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // If the permission has been denied, provide additional contextual information.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // After an earlier refusal an explanation dialog comes first, and the real request
                // waits for its OK.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as request code, since this listener runs
                                // after the method has returned.
                                ActivityCompat.requestPermissions(Audio458082.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            default:
                                // Any other button clears the pending request so a later
                                // permission callback has nothing to act on.
                                pendingRequestType = -1;
                                pendingItemPosition = -1;

                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            } else {
                // Request the required permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        } else {
            // Permission has already been granted. Continue with action as appropriate.
            switch (type) {
                // Already granted: map the request type to a RingtoneManager type and go straight
                // on. Any other type does nothing, but the pending state below is still cleared.
                case PERMISSION_REQUEST_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    // Returns true if the cached file with the given name exists.
    private boolean cachedFileExists(String fileName) {
        // False with no bound cache service or a null or empty name; otherwise true when the file
        // at the cache service's path for that name exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track position if the service already plays it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service unless the service holds a playlist that isSamePlaylist
        // rejects. When the service list is not equal to the screen's field but is the same
        // playlist, the current track is carried over: the service index is kept if it still
        // points at the service's current item, otherwise that item is searched in newPlaylist by
        // item, then by URI. Example: index 4 in the service list while the current item sits at
        // row 6 of newPlaylist selects row 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service list equals the screen's playlist field, the index search is
                // skipped and only the state copy and handover below happen.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Returning here skips both the state copy and the handover, so the service
                    // keeps its own playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // -1, or an indexed row that is not the service's current item, means the
                    // service index cannot be trusted.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No current item in the service: nothing to select, and -1 fails the
                            // isValidIndex test below.
                            index = -1;
                        }
                    }

                    // An item found in neither way leaves -1, so newPlaylist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so rows reflect what is actually
                // playing.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service has no playlist or holds the same one. startPosition is reset
            // on every handover, as everywhere else the service receives a playlist in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Cache sync task to keep visible cache states in sync with the actual cache.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads in doInBackground and onPostExecute go through this reference, not through the
         * enclosing instance.
         */
        Audio458082 activity;

        /**
         * Cancellation only stops the loop early; no UI change is needed.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Update visible rows (cache item states), if not canceled and something in the list changed.
            Boolean changed = (Boolean) result;

            // doInBackground returns a Boolean, unboxed here; rows are redrawn only if the pass
            // changed something, was not cancelled and the list exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] noParams) {
            Playlist currentPlaylist = activity.playlist;
            boolean rowUpdateRequired = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state is read once per pass, so every row in the pass is judged against
                // the same WiFi value.
                boolean onWiFi = NetworkState.isDownloadAllowed();

                // With the audio service bound, the pass also reconciles playing and streaming
                // states; without it only file presence is checked, in the second loop.
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the active playlist every row is compared with AudioItem.empty()
                    // rather than with the service's current item.
                    AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once and the loop stops at the first cancel check that
                    // succeeds; rows already updated stay updated.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String address = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(address)) {
                                CacheItem cacheItem = activity.cacheService.getItem(address);

                                if (cacheItem.complete) // cache item references a local file
                                {
                                    // A local-file flag survives only while the named file still
                                    // exists in the cache folder. Otherwise it is cleared.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        // Clearing the flag changes the row, so the adapter
                                        // refresh is requested.
                                        activity.cacheService.setItemComplete(address, false);
                                        rowUpdateRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is confirmed: a present file sets the
                                    // local-file flag, a missing one resets the entry to NONE.
                                    // Example: DOWNLOADED with no file becomes NONE. Both outcomes
                                    // change the row.
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(address, true);
                                    } else {
                                        // The cached file doesn't exist, so declare it deleted.
                                        activity.cacheService.setItemState(address, CacheItem.CacheState.NONE);
                                    }

                                    rowUpdateRequired = true;
                                }

                                // Uses the state read into cacheItem at the start of this row.
                                CacheItem.CacheState checkCacheState = cacheItem.state;
                                // On an allowed network, queued items go to the download queue
                                // again, except items that are not downloadable or are live
                                // streams; this does not ask for a redraw.
                                if (onWiFi && checkCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((checkCacheState == CacheItem.CacheState.PLAYING || checkCacheState == CacheItem.CacheState.STREAMING) && (!playlistIsActive || !isCurrentItem)) {
                                    // PLAYING or STREAMING is stale on any row that is not the
                                    // current item of the active playlist, so it becomes STOPPED.
                                    activity.cacheService.setItemState(address, CacheItem.CacheState.STOPPED);
                                    rowUpdateRequired = true;
                                }
                            }

                            // If this is currently the playing item in the active playlist, then update it to match current state.
                            if (playlistIsActive && isCurrentItem) {
                                // The current row mirrors the service: playing sets STREAMING or
                                // PLAYING by isStreaming, paused sets PAUSED, and any other state
                                // leaves the entry as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(address, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(address, CacheItem.CacheState.PLAYING);
                                    }

                                    rowUpdateRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(address, CacheItem.CacheState.PAUSED);
                                    rowUpdateRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file checks as the first loop, without any playback states.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String address = item.uri;

                            if (activity.cacheService.containsItem(address)) {
                                CacheItem cacheItem = activity.cacheService.getItem(address);

                                if (cacheItem.complete) // cache item references a local file
                                {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(address, false);
                                        rowUpdateRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(address, true);
                                    } else {
                                        // The cached file doesn't exist, so declare it deleted.
                                        activity.cacheService.setItemState(address, CacheItem.CacheState.NONE);
                                    }

                                    rowUpdateRequired = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed into the Boolean that onPostExecute reads.
            return rowUpdateRequired;
        }
    }

    //
    // Service connections.
    //

    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The service comes from the reference held by the ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before the playlist handover below, so they reflect what
            // the service was already doing.
            refreshPlaybackUi();

            // If the playlist is paused, start blinking time label.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this playlist with startPosition 0 and auto-resume off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Same playlist in the service: the screen adopts the service's object so both
                    // share one instance, and the adapter is pointed at it. A different playlist
                    // is left alone.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Deferred start requests run now that playTrack can reach the service; an
                // auto-play request wins over a refresh and both flags end cleared.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are updated last, once the service's playlist and modes are known.
            updateModeIndicators();
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
            cacheBound = true;

            // Names the current cache file, then loads and merges this screen's own cache file
            // into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio458082_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            // The load task reference goes with the connection.
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    // Receives the audio service broadcasts about playback state, position, now playing text and errors.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this screen's playlist, so an
            // unbound service or another playlist leaves the controls alone.
            if (!isPlayingThisPlaylist()) return;

            if ("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.STATE");
                intent.getIntExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);

                // The state string from the STATE extra is mapped with valueOf, which throws for
                // null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: title from the service, pause button shown, blinking stopped, and
                    // the seek bar and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: the title is blanked only if it shows real text; if statusText is
                    // null or already the no_track string it stays. Example: Song A becomes empty,
                    // no_track remains.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // Playing: a full refresh also sets the seek bar maximum and starts the
                        // one-second progress timer when the service reports playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // seek bar and track title stay the same
                        updatePlayPauseButtons(false);
                        // The time label blinks until another state stops it.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update visible view (cache item state).
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so their cache state icons follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent; the time label shows the
                    // same value formatted.
                    int seekPosition = intent.getIntExtra("com.bramelio.lagump3letralirik.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.NOW_PLAYING_TEXT");
                // No text means the no_track string. Real text arriving while the service is
                // stopped and a real title shows is replaced by an empty title. Example: stopped,
                // statusText Song A, new text Song B gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If service is stopped, ignore new text and clear current text.
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.bramelio.lagump3letralirik.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the value can still be saved and
     * compared.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.bramelio.lagump3letralirik.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache service broadcasts need no handling here.
        }
    }

    private void startBlinking() {
        // Starting is allowed before the time view is known; the blink runnable then does nothing
        // until the view is found.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Acts only once the time view has been looked up, and forces it visible so a stop in
        // mid-blink never leaves the label hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Looks the seek bar up again if onStop cleared it, then zeroes the bar and the time
        // label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.bramelio.lagump3letralirik.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions are registered in onStart; neither changes the UI.
            if ("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The result is not shown to the user.
            } else if ("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown to the user.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service is bound
                // and has no playlist or the same playlist as the old field. Example: service null
                // gives false, a service with a null playlist gives true.
                boolean isPlayingLastPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap so the loaded list takes the user's saved modes
                // rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result through a static holder, not through the intent.
                Playlist newPlaylist = Audio458082_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first so refreshPlaylistView compares against the list
                    // the service now holds; then the list is bound, the indicators set and the
                    // playlist saved back.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();

                    savePlaylist();

                    // Also true when the service had no playlist; audioService is non-null here
                    // because the flag is false whenever it is null.
                    if (isPlayingLastPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build it from the track resources instead, which
                // starts the spinner.
                expandPlaylist();
            } else if ("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without saving here; expandPlaylist already asked the
                // manager with SAVE_AFTER_EXPANDING set to true.
                boolean isPlayingLastPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio458082_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();

                    if (isPlayingLastPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after every expansion broadcast, even one without a playlist.
                stopRefreshSpinner();
            } else if ("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant.
                    // Only ERROR_EXPANDING stops the spinner; other statuses change nothing.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // Private user interface manipulation methods.
    //

    // Shows either the play or the pause button, depending on the specified flag.
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service plays this playlist;
        // every other case shows play. Example: the service playing another playlist shows play
        // here.
        boolean enable = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Refreshes playback-related state from the audio service.
    private void refreshPlaybackUi() {
        // Looked up on every call, unlike the lazily cached views, so it is found again after
        // onStop has cleared it.
        seekBar = (SeekBar) findViewById(com.bramelio.lagump3letralirik.R.id.seekbar);
        if (seekBar != null) {
            // If this playlist is active, update seek bar max value from service, and propagate changes from service value to seek bar.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Seek bar just became relevant. Enable interaction with it.
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress and position share one
                    // unit.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text is used only when no title is cached or the no_track
                    // string shows, so an error or stream title set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentText;
                    int position = audioService.getCurrentPosition();
                    // -1 means no known position: the bar and the label show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);

                    int length = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    String lengthText = (length != -1 ? TimeFormat.format(length) : "0:00");
                    setTotalTimeText(lengthText);

                    // If service is playing, start 1-second position timer.
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the updater on the UI thread one second
                        // later; it reposts itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on each refresh. Only user drags matter: they seek the service while
                // this playlist is active and always move the elapsed label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update elapsed time display based on absolute seek position provided by seek bar progress value.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    } // unused

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    } // unused
                });

                // Buttons follow the service's playing flag; this branch already knows the service
                // plays this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Seek bar is no longer relevant. Disable interaction with it.
                seekBar.setEnabled(false);
                // Inactive playlist: the bar is disabled and zeroed, times and title reset,
                // blinking stopped and the rows redrawn so no row keeps a playing state.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            // Looked up on first use; a null result means the view is absent and the text is
            // skipped.
            currentTimeView = (TextView) findViewById(com.bramelio.lagump3letralirik.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.bramelio.lagump3letralirik.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Seek bar position timer.
    private Runnable progressUpdater = new Runnable() {
        // Stops rescheduling as soon as the service stops playing, the service reference is gone,
        // or onStop clears the seek bar field.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // -1 is passed straight to the bar, which clamps progress to its range and
                        // shows 0; the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // If service is still playing, run every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Updates both the shuffle and the repeat indicators from the current modes.
    private void updateModeIndicators() {
        // Both indicators are refreshed from the resolved modes, saved preference first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Updates the repeat control. Should be called when the repeat mode changes.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
        // the active tint, and ALL_TRACKS the plain icon in the active tint. Any other value takes
        // the inactive look and returns early.
        ImageView imageView = (ImageView) findViewById(com.bramelio.lagump3letralirik.R.id.indicator_repeat);

        if (imageView != null) {
            int tintColor;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveTintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeTintColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(Audio458082.this, R.attr.colorPrimary));
                    tintColor = activeTintColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Updates the shuffle mode control. Should be called when the shuffle mode changes.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL sets the plain shuffle icon with the inactive tint; SHUFFLE changes only the
        // tint and keeps the icon already set.
        ImageButton imageButton = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.indicator_shuffle);
        if (imageButton != null) {
            int tintColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveTintColor;
                    break;
                case SHUFFLE:
                    tintColor = activeTintColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the shuffle mode and updates interface as appropriate.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The screen's playlist takes the new mode and is reshuffled when shuffling is switched
        // on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no screen playlist the service list is always shuffled; otherwise only when
                // hasSameOrder reports the two orders differ, so a service list already in the
                // screen's order is not shuffled again.
                boolean differsFromScreen = playlist != null ? !activePlaylist.hasSameOrder(playlist) : true;
                if (differsFromScreen) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads, so the choice
                // outlives the screen.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Sets the repeat mode and updates interface as appropriate.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            // The service takes the repeat mode through its setter while the screen playlist field
            // is set directly; the value is then stored under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private SharedPreferences getAudioPrefs() {
        // A named preferences file holding the shuffle and repeat modes, separate from the
        // activity-private file used for the list position.
        return getSharedPreferences("com.bramelio.lagump3letralirik.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String message) {
        // Null or empty messages show nothing; the Toast is created once, on the first real
        // message.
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

    // Asks the playlist manager to load the saved playlist if it is not older than the given age.
    private void loadPlaylist(long maxAge) {
        // Asks the manager for the saved file with the given age limit; the receiver registered in
        // onStart handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that follows.
        Intent loadIntent = new Intent("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.action.LOAD", null, this, Audio458082_PlaylistManager.class);
        loadIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio458082_playlist.json");
        loadIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Asks the playlist manager to expand the playlist from the track resources and save it afterwards.
    private void expandPlaylist() {
        // Puts an empty playlist shell with this screen's name, modes and owner class into the
        // manager's static holder before the intent goes out, then passes the ids of the four
        // parallel track arrays. The result arrives as PLAYLIST_EXPANDED; the spinner runs until
        // then or an ERROR_EXPANDING status.
        Intent expandIntent = new Intent("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio458082_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        // Same name as the playlist built from resources in onCreate.
        pb.name = "Audio458082/playlist_6";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Audio458082_PlaylistManager.setCurrentPlaylist(pb.build());

        expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID", com.bramelio.lagump3letralirik.R.array.Audio458082_track_files);
        expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID", com.bramelio.lagump3letralirik.R.array.Audio458082_track_titles);
        expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.bramelio.lagump3letralirik.R.array.Audio458082_track_descriptions);
        expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.bramelio.lagump3letralirik.R.array.Audio458082_track_types);
        expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio458082_playlist.json");
        expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    // Saves the current playlist. Typically called when the activity is stopped.
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.action.SAVE", null, this, Audio458082_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio458082_playlist.json");
        // The playlist goes through the static holder and the intent carries only the file name.
        Audio458082_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    //
    // AndromoActivity implementation.
    //

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.bramelio.lagump3letralirik.R.string.Audio458082_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent classes come from a string array resource.
        return getResources().getStringArray(com.bramelio.lagump3letralirik.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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
        setContentView(com.bramelio.lagump3letralirik.R.layout.audio_main);
    }

    //
    // Menu definitions.
    //

    private static final int MENU_CONTEXT_RINGTONE = 1;
    /**
     * Group ids for the row context menu. onCreateItemContextMenu adds each entry with one of
     * these as group and the row position as item id, and onContextItemSelected switches on the
     * group.
     */
    private static final int MENU_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_DOWNLOAD_THEN_PLAY = 11;
    private static final int MENU_CONTEXT_ADD_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_REMOVE_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_PLAY_TRACK = 14;
    private static final int MENU_CONTEXT_PLAY_SELECTED = 15;
    private static final int MENU_CONTEXT_PAUSE_SELECTED = 16;
    private static final int MENU_CONTEXT_STOP_SELECTED = 17;
    private static final int MENU_CONTEXT_RESET_POSITION = 18;
    private static final int MENU_CONTEXT_DELETE_DOWNLOAD = 19;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.bramelio.lagump3letralirik.R.string.Audio458082_activity_title);

        // Inflate media controls.
        ViewStub mediaControlsStub = (ViewStub) findViewById(com.bramelio.lagump3letralirik.R.id.music_controls);
        if (mediaControlsStub != null) {
            // The stub is replaced by the music_controls layout; with NO_ID as inflated id, the
            // inflated root keeps the id its layout gives it.
            mediaControlsStub.setLayoutResource(com.bramelio.lagump3letralirik.R.layout.music_controls);
            mediaControlsStub.setInflatedId(View.NO_ID);
            if (mediaControlsStub.inflate() == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }
        }

        // Play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.play);
        }
        if (playButton != null) {
            // Every transport and indicator button routes to onClick, which tells them apart by
            // view id.
            playButton.setOnClickListener(this);
        }

        // Pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous and next buttons.
        ImageButton button = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle and repeat buttons.
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up playlist.
        recyclerView = (RecyclerView) findViewById(com.bramelio.lagump3letralirik.R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            // Resolved once; used to put the app name into share text when no track can be
            // described.
            themeIndex = AppNameResolver.getAppNameResId(this);
        }

        // Configure activity from saved state if present.
        boolean isShowingTrackInfo;
        if (savedInstanceState != null) {
            // Restore dialog state to track info dialog if it was open or being prepared.
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read before the pending-item check, which can only widen it to true.
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, so the screen counts as
            // showing track info.
            if (pendingTrackInfoItem != null) {
                isShowingTrackInfo = true;
            }

            // Restore track info dialog from saved values.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back before the service reconnects.
                setTrackTitle(statusText);
            }

            // Refresh-related flags.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistRefreshable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        // Process Intent parameters.
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so rotating the screen does not replay an
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Begin playlist initialization
        refreshPending = false;
        // A manager already loading will broadcast its result; otherwise this screen starts the
        // load or builds the playlist itself.
        if (!Audio458082_PlaylistManager.isLoading(this)) {
            playlistRefreshable = Playlist.isExpandable(this, com.bramelio.lagump3letralirik.R.array.Audio458082_track_types, com.bramelio.lagump3letralirik.R.array.Audio458082_track_files);
            if (playlistRefreshable) {
                needRefreshAction = true;

                // If the dialog is being restored, load the saved playlist regardless of its age.
                long maxAge = !showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, the same limit onRestart uses.
                loadPlaylist(maxAge);
            } else {
                // Load manual playlist from resources.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Audio458082/playlist_6"; // key for persisting preferences
                // Built synchronously from the four parallel arrays; if the service is not bound
                // yet, an auto-play request waits for onServiceConnected.
                Playlist.PlaylistBuilder loaded = pb.fromResources(
                        this,
                        com.bramelio.lagump3letralirik.R.array.Audio458082_track_files,
                        com.bramelio.lagump3letralirik.R.array.Audio458082_track_titles,
                        com.bramelio.lagump3letralirik.R.array.Audio458082_track_descriptions,
                        com.bramelio.lagump3letralirik.R.array.Audio458082_track_types
                    );
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                // Set list view contents.
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is busy; its broadcast delivers the playlist.
            if (savedInstanceState == null) {
                playlistRefreshable = Playlist.isExpandable(this, com.bramelio.lagump3letralirik.R.array.Audio458082_track_types, com.bramelio.lagump3letralirik.R.array.Audio458082_track_files);

                // On recreation the restored flags stand; only a fresh start recomputes them while
                // the manager is busy.
                needRefreshAction = playlistRefreshable;
            }

            if (Audio458082_PlaylistManager.isExpanding(this)) {
                // An expansion already running keeps the spinner visible.
                startRefreshSpinner();
            }
        }

        // Set the volume control stream type so the volume controls and keys adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout; onDelayedAdLoad repeats the call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.bramelio.lagump3letralirik.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors are applied from the theme now and again when the toolbar swatch is available.
        applyTheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the audio service to communicate player status.
        if (!serviceBound && !serviceStarting) {
            // Bound with the START action and no startService, so the service is created for this
            // binding until playTrack starts it; the flag stops a second bind while this one is
            // pending.
            serviceStarting = true;

            Intent playIntent = new Intent("com.bramelio.lagump3letralirik.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.bramelio.lagump3letralirik.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Service communication for set ringtone/notification/alarm.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Audio playlist manager events.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramelio.lagump3letralirik.Audio458082.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Sync UI in case service is already running.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the expandable playlist unless the playlist manager is busy.
        if (playlistRefreshable && !Audio458082_PlaylistManager.isBusy(this)) {
            // Only an expandable playlist is saved, and not while the manager is busy.
            savePlaylist();
        }

        // Stop a cache sync task if one is running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        stopBlinking();
        // unbindService does not call onServiceDisconnected, so both flags are cleared here and
        // the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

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

        // Clear cached view references.
        trackTitleView = null;
        // Nulling the seek bar stops the progress updater from rescheduling.
        seekBar = null;

        // Force stop for refresh spinner.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Clean up track-related processes before activity is discarded.
        if (trackInfoTask != null) {
            // A running info task is cancelled so it does not report to a discarded screen.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // After this, isPlayingThisPlaylist and every handler gated on audioService treat the
        // service as gone.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position, player state and current index are written synchronously here.
        saveListState();

        // Reset here and set again only by onRetainCustomNonConfigurationInstance.
        configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If this playlist is expandable, update it according to the playlist manager's status.
        if (playlistRefreshable) {
            // Only an expandable playlist is rechecked against the manager's stored status on
            // restart.
            AdHelper.refresh();

            PlaylistStatus status = Audio458082_PlaylistManager.readStatus(this);
            // An EXPANDED status triggers a new expansion; SAVED reloads the file if it is at most
            // one day old; any other status changes nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            // The item is stored as a Parcelable under "GettingTrackInfo", the key onCreate reads.
            // lastBadHtml goes under "LastBad7Html".
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows and its view exists;
        // otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistRefreshable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_SET_RINGTONE:
                // Back from the system write-settings screen: the check is repeated, and a granted
                // request continues to the storage permission step with the stored type and row.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemPosition != -1) {
                        setRingtoneAfterPermission(pendingRequestType, pendingItemPosition);
                    }
                } else {
                    // Refused: the pending request is dropped.
                    pendingRequestType = -1;
                    pendingItemPosition = -1;
                }

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These values serve both as request types in setRingtoneAfterPermission and as permission
     * request codes.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty result array, as when the request is interrupted, counts as a refusal; a
            // grant runs the action for the stored row.
            case PERMISSION_REQUEST_SET_RINGTONE:
                // If the permission was granted, do the requested action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                // If the permission was granted, do the requested action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                // If the permission was granted, do the requested action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        // Cleared after every result, including codes passed on to super.
        pendingRequestType = -1;
        pendingItemPosition = -1;
    }

    //
    // Menu implementation
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.bramelio.lagump3letralirik.R.menu.audio_list_options_menu, menu);

        // The share item is set to always show as an action with the share icon.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(com.bramelio.lagump3letralirik.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.bramelio.lagump3letralirik.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.bramelio.lagump3letralirik.R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is remembered so the spinner calls can reach it; a spinner
            // requested earlier starts now.
            refreshMenuItem = menu.findItem(com.bramelio.lagump3letralirik.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            // Without an expandable playlist the refresh action is removed and the spinner calls
            // only touch the flag.
            menu.removeItem(com.bramelio.lagump3letralirik.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode menu.
        MenuItem shuffleItem = menu.findItem(com.bramelio.lagump3letralirik.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem checkShuffle = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.bramelio.lagump3letralirik.R.id.shuffle_mode_off : com.bramelio.lagump3letralirik.R.id.shuffle_mode_on);
                if (checkShuffle != null) {
                    checkShuffle.setChecked(true);
                }
            }
        }

        // Set repeat mode menu.
        MenuItem repeatItem = menu.findItem(com.bramelio.lagump3letralirik.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;

                // OFF and any other value check the repeat-off entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = com.bramelio.lagump3letralirik.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = com.bramelio.lagump3letralirik.R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuItemId = com.bramelio.lagump3letralirik.R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkRepeat = repeatMenu.findItem(menuItemId);
                if (checkRepeat != null) {
                    checkRepeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the item handled; false lets it fall through to super.onOptionsItemSelected.
        boolean retVal = true;

        switch (item.getItemId()) {
            case com.bramelio.lagump3letralirik.R.id.goto_current_track:
                // Display message for now.
                Toast.makeText(this, com.bramelio.lagump3letralirik.R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            case com.bramelio.lagump3letralirik.R.id.share:
                // Get name of playing/current/last track.
                String trackTitle = "";

                // Share text: the service's now-playing text wrapped in listening_to, plus the
                // item address when it is a URL. Without a track in the service, the current row
                // of this playlist is described instead, and with nothing at all the app name is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        trackTitle = getString(com.bramelio.lagump3letralirik.R.string.listening_to, s);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (trackTitle.length() > 0) {
                            // A space separates the listening text from the address only when both
                            // exist.
                            trackTitle += " ";
                        }

                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackTitle = describeItem(playlist.getCurrentItem());
                    }
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(com.bramelio.lagump3letralirik.R.string.listening_to, AppNameResolver.getName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(intent);

                break;
            case com.bramelio.lagump3letralirik.R.id.refresh:
                // Save scroll position so it can be restored once the list is visible.
                saveListState();

                // The scroll position is saved first so the reloaded list can scroll back to it.
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();

                break;
            case com.bramelio.lagump3letralirik.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The mode is already applied; false only lets the selection also reach super.
                retVal = false;
                break;
            case com.bramelio.lagump3letralirik.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case com.bramelio.lagump3letralirik.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    // Without a playlist the choice is not applied and passes on to super.
                    retVal = false;
                }
                break;
            case com.bramelio.lagump3letralirik.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            case com.bramelio.lagump3letralirik.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            case com.bramelio.lagump3letralirik.R.id.stop:
                if (audioService != null) {
                    // Stop is sent only when the service is bound.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                retVal = false;

                break;
        }

        return retVal || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.bramelio.lagump3letralirik.R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.bramelio.lagump3letralirik.R.id.play) {
                // If the audio service is bound, set playlist as current and play.
                if (audioService != null) {
                    // Play hands the screen playlist to the service with startPosition 0, then
                    // asks for the current row, or row 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
                    startService(i);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.bramelio.lagump3letralirik.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.bramelio.lagump3letralirik.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.bramelio.lagump3letralirik.R.id.prev) {
                // While this playlist is active, previous goes to the service as a rewind;
                // otherwise only the screen's current row moves and the rows are redrawn, with no
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.bramelio.lagump3letralirik.R.id.next) {
                // Same split as previous: a skip action to the service, or a manual advance of the
                // screen's playlist.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.bramelio.lagump3letralirik.R.id.indicator_shuffle) {
                // The icon toggles between sequential and shuffle and announces the new mode in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.bramelio.lagump3letralirik.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for the new mode.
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

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime write-settings grant, so this is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false, which
        // hides and blocks the ringtone action.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static final int REQUEST_WRITE_SETTINGS_SET_RINGTONE = 50;

    /**
     * Stores the request, then explains why write access is needed. OK opens the system screen for
     * this package with request code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestType = type;
        pendingItemPosition = position;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent grantIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        grantIntent.setData(Uri.parse("package:com.bramelio.lagump3letralirik"));
                        startActivityForResult(grantIntent, REQUEST_WRITE_SETTINGS_SET_RINGTONE);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemPosition = -1;

                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemPosition = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resourceId);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing. A null item gives the generic header and no track info
        // entry, but the sound and share entries are still added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_CONTEXT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_CONTEXT_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_CONTEXT_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the menu item id; -1 passes straight to super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_CONTEXT_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            // Showing the progress dialog is what starts the read, in
                            // onPrepareDialog.
                            pendingTrackInfoItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    return true;
                }
                case MENU_CONTEXT_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; only then is the storage
                        // permission requested.
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }

                    return true;
                }
                case MENU_CONTEXT_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }

                    return true;
                }
                case MENU_CONTEXT_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                        }
                    }

                    return true;
                }
                case MENU_CONTEXT_SHARE: {
                    if (shareMenuEnabled) {
                        // Get selected track information and use it to build share string.
                        Intent i = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                // Each row shares its own description; the options menu share uses
                                // the now-playing track instead.
                                String trackTitle = describeItem(item2);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AppNameResolver.getName(this, themeIndex));
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }

                    return true;
                }
                case MENU_CONTEXT_DOWNLOAD_THEN_PLAY: // download single track and autoplay it afterwards
                {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Build an intent that plays this track through the audio service, and queue the track for download and autoplay.
                            int requestCode = RequestCodes.next();
                            Playlist queuePlaylist = playlist;
                            String title = item2.title;

                            // The play intent carries the row, the playlist id, the manager
                            // preference prefix, an optional title, and a PendingIntent that
                            // reloads the playlist file.
                            Intent playIntent = new Intent("com.bramelio.lagump3letralirik.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);

                            if (queuePlaylist != null) {
                                playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_ID", queuePlaylist.id);
                            }

                            playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_MANAGER_PREFIX", Audio458082_PlaylistManager.getPreferencePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio458082_PlaylistManager.createLoadIntent(Audio458082.this, "Audio458082_playlist.json");
                            playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio458082.this, RequestCodes.next(), loadIntent, 0));

                            // The play and reload intents each get their own request code from
                            // RequestCodes.next, so their PendingIntents are kept apart.
                            PendingIntent playPending = PendingIntent.getService(Audio458082.this, requestCode, playIntent, 0);
                            if (playPending != null) {
                                // A bound cache service downloads directly with the play
                                // PendingIntent; otherwise the same request goes as a DOWNLOAD
                                // intent with AUTOPLAY set.
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true, playPending);
                                } else {
                                    Intent i = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item2.uri);
                                    i.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", true);
                                    i.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY_INTENT", playPending);
                                    startService(i);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                }
                case MENU_CONTEXT_ADD_DOWNLOAD: // download single track without autoplay
                {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Unbound cache service: a DOWNLOAD intent without autoplay; bound:
                            // the address is queued.
                            if (cacheService == null) {
                                Intent i = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item2.uri);
                                i.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", false);
                                startService(i);
                            } else {
                                cacheService.queueDownload(item2.uri);
                            }
                        }
                    }

                    return true;
                }
                case MENU_CONTEXT_REMOVE_DOWNLOAD: // remove track from download queue
                {
                    // Removing from the queue needs the bound cache service; otherwise nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }

                    return true;
                }
                case MENU_CONTEXT_PLAY_TRACK:
                case MENU_CONTEXT_PLAY_SELECTED: {
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();

                    return true;
                }
                case MENU_CONTEXT_PAUSE_SELECTED: {
                    // Pause and stop apply only to the current row of the playlist the service is
                    // playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    return true;
                }
                case MENU_CONTEXT_STOP_SELECTED: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    return true;
                }
                case MENU_CONTEXT_RESET_POSITION: // rewind the selected track to its start
                {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the playing row the service seeks to 0 and the stored progress is
                        // reset; for any other row only the stored progress is reset, which needs
                        // the cache service. Rows are redrawn when either happened.
                        boolean isPlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingThisItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                }
                case MENU_CONTEXT_DELETE_DOWNLOAD: // delete the downloaded file of a track
                {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Unbound cache service: a DELETE intent; bound: a direct delete.
                            if (cacheService == null) {
                                Intent i = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item2.uri);
                                startService(i);
                            } else {
                                cacheService.deleteItem(item2.uri);
                            }
                        }
                    }

                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) return;

        // Tapping on a track starts the player service automatically.
        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the listening_to text for an item. Example: title Track, artist Band, year 1999 gives
     * Track (Band, 1999); title Track with only album Live gives Track (Live). A URL item gets its
     * address appended after a space, and an item without a title uses its address alone.
     */
    private String describeItem(AudioItem audioItem) {
        String selectedItem = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist, album = audioItem.album, year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (audioItem.isUrl()) {
                    selectedItem = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    selectedItem = title;
                }
            } else {
                String address = audioItem.uri;
                if (address != null && address.length() > 0) {
                    selectedItem = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, selectedItem);
    }

    private void applyTheme(int themeColor) {
        // If we got a theme color use it.
        int attrId;

        // -1 takes the control color of the toolbar theme; any other value is used as given.
        if (themeColor == -1) {
            attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeTintColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, attrId));
            }
        } else {
            activeTintColor = themeColor;
        }

        // The inactive tint starts equal to the active one and is derived from it only when the
        // toolbar theme attribute resolves.
        inactiveTintColor = activeTintColor;
        attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, attrId), activeTintColor);
        }

        ImageView imageView;
        TextView textView;

        // Play/pause images.
        imageView = (ImageView) findViewById(com.bramelio.lagump3letralirik.R.id.play);
        if (imageView != null) {
            // Play, pause, prev, next and the three text labels take the active tint; the two
            // indicators start inactive until the mode indicators are updated.
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.bramelio.lagump3letralirik.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        // Status text views.
        textView = (TextView) findViewById(com.bramelio.lagump3letralirik.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }

        textView = (TextView) findViewById(com.bramelio.lagump3letralirik.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }

        // Navigation buttons.
        imageView = (ImageView) findViewById(com.bramelio.lagump3letralirik.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.bramelio.lagump3letralirik.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.bramelio.lagump3letralirik.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.bramelio.lagump3letralirik.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(com.bramelio.lagump3letralirik.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarSwatch) {
        // Use the status bar color as background of the media controls.
        if (statusBarColor != -1) {
            // A status bar color of -1 leaves the controls background as it is.
            toolbarSwatchColor = statusBarColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(com.bramelio.lagump3letralirik.R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Tints are reapplied with the swatch color.
        applyTheme(toolbarSwatch);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case DIALOG_CODE_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // it.
                trackInfoView = LayoutInflater.from(this).inflate(com.bramelio.lagump3letralirik.R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the shown state, which stops onPrepareDialog
                        // from filling views and onSaveInstanceState from saving the scroll.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;

                progress.setMessage(getString(com.bramelio.lagump3letralirik.R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the running task and removes the dialog so it is
                        // built afresh next time; with no task the cancel changes no fields.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, not only when the dialog is created, so each show reflects the
        // current fields.
        if (id == DIALOG_CODE_TRACK_INFO) // Update dialog with current values.
        {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView, lineView;

                // Title
                textView = (TextView) trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.title_text);
                if (textView != null) {
                    // A null or empty title falls back to track_has_no_title.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.bramelio.lagump3letralirik.R.string.track_has_no_title));
                }

                // Artist
                headingView = trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.artist_heading);
                lineView = trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.artist_text);

                // Artist, album, year, stream text and description follow one pattern: a value
                // shows heading, line and text, while an empty or null value hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.album_heading);
                lineView = trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.year_heading);
                lineView = trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                headingView = trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.description_heading);
                lineView = trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.bramelio.lagump3letralirik.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll applies after the dialog has laid out its
                            // content.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Progress dialog: choose a reader by item type. With no pending item a dismiss
            // runnable is posted instead.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams are queried for Shoutcast metadata, unless the address already gave bad data.
                if (audioItem.type.isLiveStream()) {
                    // A live stream is queried only when its address is not null and differs from
                    // lastBadHtml. Otherwise the dialog opens straight away with empty info.
                    if (isNewHtml(audioItem.uri)) {
                        // Live stream with a new address: the stream info loader runs with the
                        // address and the dialog waits for its listener.
                        pendingTrackInfoItem = audioItem;

                        Audio458082StreamInfoListener listener = new Audio458082StreamInfoListener(this, audioItem);
                        TrackInfoLoader shoutcastInfoTask = new TrackInfoLoader(listener);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // An address already marked bad, or null, opens the info dialog at once with
                    // empty information.
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }

                pendingTrackInfoItem = audioItem;
                Audio458082TagInfoListener listener = new Audio458082TagInfoListener(this, audioItem);

                // Assets are read through an asset file descriptor.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String source = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and item a.mp3 give music/a.mp3; a null or empty
                        // folder uses a.mp3 as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e1) {
                        // An asset that cannot be opened clears the pending read and posts the
                        // failure runnable instead of starting a task.
                        e1.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio458082TrackInfoFailure(this, audioItem));
                        }
                        return;
                    }
                }

                // All other items are read by address through the file info task.
                FileInfoTask mediaInfoTask = new FileInfoTask(listener);
                trackInfoTask = mediaInfoTask;
                mediaInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            if (handler != null) {
                // Posted so the dismiss runs after onPrepareDialog returns.
                handler.post(new Audio458082TrackInfoDismiss(this));
            }
        }
    }
}
