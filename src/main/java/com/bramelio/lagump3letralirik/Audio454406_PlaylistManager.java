/*
 * Runs playlist load, expand, save and cancel requests as a queued intent service, one intent at a
 * time on its worker thread, and reports each outcome through local broadcasts whose actions start
 * with the getActionPrefix prefix. A load reads a file through a Playlist.PlaylistLoader and keeps
 * the result in the static currentPlaylist. An expand rebuilds that playlist with tracks from four
 * string array resources through a Playlist.PlaylistExpander and can save it afterwards, and a
 * save writes currentPlaylist to a file. Each step writes its PlaylistStatus to shared
 * preferences, so the static getStatus, isLoading, isExpanding and isSaving can read it from other
 * components. Cancel is acted on in onStartCommand, on the main thread, so it can reach work
 * already in progress.
 */
package com.bramelio.lagump3letralirik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Audio454406_PlaylistManager extends IntentService {
    /**
     * Prefixed to every action and broadcast name below through getActionPrefix, so senders and
     * receivers must use the prefixed form, such as prefix + ACTION_LOAD.
     */
    static final String PACKAGE_AUDIO_454406 = "com.bramelio.lagump3letralirik.Audio454406.PlaylistManager.";

    static final String ACTION_LOAD = "action.LOAD";
    static final String ACTION_EXPAND = "action.EXPAND";
    static final String ACTION_SAVE = "action.SAVE";
    static final String ACTION_CANCEL = "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String PREFS_COMMON = "com.bramelio.lagump3letralirik.Audio454406.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * 24 hours (86,400,000 ms = 24 × 3,600,000), used only when a load intent carries no max age
     * extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request and never reset, so once set, every later load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored preference,
     * and error broadcasts put its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance; expand and save work on it, so a load or
     * setCurrentPlaylist must come first or they report ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that starts this service to load the playlist from the
     * given file, whatever its age.
     */

    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(getActionPrefix()+ACTION_LOAD, null,
                                       context, Audio454406_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // 0 is passed rather than leaving the extra out, because a missing extra falls back to
        // DEFAULT_MAX_AGE_MILLISECS in onHandleIntent, and loadPlaylist checks age only when the
        // limit is above 0.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public Audio454406_PlaylistManager() {
        super("Audio454406_PlaylistManager");
    }

    /**
     * Returns the playlist only when it is fresh, and only then hands it to AudioService; a stale,
     * missing or unreadable file gives null with STALE, NOT_FOUND or ERROR_LOADING, while a
     * cancelled or failed loader gives null and leaves status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // Taken before open, so the time spent reading does not count towards the file's
                // age.
                long timeLoadStart = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                if (playlistLoader.isCancelled() ||
                    playlistLoader.hasFailed())
                    return null;

                // Example: with a limit of 86,400,000 and a file timestamp 90,000,000 ms before
                // the start, the age is 90,000,000, which is over the limit, so the result is
                // STALE and null; a negative age, from a timestamp after the start, is stale too.
                long playlistAge = timeLoadStart - playlistLoader.timestamp;
                if ((maxAgeMillis > 0) &&
                    ((playlistAge < 0) ||
                     (playlistAge > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                else {
                    playlist = playlistLoader.toPlaylist(this);
                }

                setStatus(PlaylistStatus.FRESH);
                // Hand the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
     * otherwise it wraps the playlist in a new loader, saves it and broadcasts PLAYLIST_SAVED, or
     * an error on IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null ||
           fileName == null ||
            "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING keeps onDestroy from cancelling this loader while it writes.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Update the preferences so it persists
        putStatus(PREF_STATUS, status);
    }

    /**
     * Reads the status last stored by any instance of the service, or UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_COMMON, MODE_PRIVATE);
        if (sp != null &&
            sp.contains(PREF_STATUS)) {
            String name = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(name);
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == getStatus(contextWrapper));
    }

    /**
     * An expand counts as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status);
    }

    /**
     * An expand counts as saving too, since it can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_COMMON, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread goes on and callers of getStatus see it.
                spe.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancel happened; file
     * name and playlist ID are added only when not null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, which sends every broadcast, runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles one queued intent at a time by matching it against the prefixed LOAD, EXPAND and
     * SAVE actions; CANCEL was already acted on in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default, and createLoadIntent passes 0 to skip
                // the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Checked before the null test so that a cancelled load reports CANCELLED_LOADING
                // rather than PLAYLIST_NOT_LOADED.
                if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Covers stale, missing and unreadable files, and EXTRA_STATUS tells which.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before broadcasting so a receiver that calls getCurrentPlaylist gets
                    // this playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on the playlist from the last load, not on anything carried in the
                // intent.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistID = sourcePlaylist.id;

                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a name that is not empty; a null name passes this
                // test, but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) &&
                                              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;
                // A cancel that came in before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();

                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {

                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            // The expanded playlist keeps the source's ID, name, description,
                            // author, category and extras, and only the tracks come from the
                            // resources.
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.extras = sourcePlaylist.extras;

                            playlist = playlistExpander.addTracks(files,
                                                               titles,
                                                               descriptions,
                                                               trackTypes).build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        // Error expanding
                        playlist = null;
                    }
                }

                // A cancel during addTracks or build shows up on the expander, so this is checked
                // before the result is used.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (playlist != null) {
                    // Status and AudioService are updated before the broadcast, and
                    // currentPlaylist is replaced by the expanded playlist so that a later save
                    // writes it.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        this.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after EXPANDED has been broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
            else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Nothing to do, because onStartCommand has already flagged the cancel before this
                // intent was queued.
                ;
            }
        }
    }

    public static String getActionPrefix() {
        return PACKAGE_AUDIO_454406;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Stops a loader still reading or writing, except when status is SAVING so that a save in
     * progress can finish, and cancels a running or pending expander.
     */
    @Override
    public void onDestroy() {

        // Cancel the loader unless the playlist is being saved
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isLoading() ||
             playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each request arrives, before the intent is queued, so a cancel
     * can flag the loader and expander while onHandleIntent is still busy with them; the cancel
     * intent still goes to super and is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
