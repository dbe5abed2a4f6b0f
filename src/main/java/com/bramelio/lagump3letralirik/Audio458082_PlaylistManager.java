/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can poll the service through
 * the static readStatus, isBusy, isLoading and isExpanding helpers. A static current playlist
 * links the steps: a successful load or expand sets it, and expand and save read it, so a load
 * normally comes first. Cancel requests are handled in onStartCommand on the main thread and set
 * flags that the worker checks once loading or expanding returns.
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

public class Audio458082_PlaylistManager extends IntentService {

  private final static String PACK_NAME = "com.bramelio.lagump3letralirik";

  private final static String ACTION = PACK_NAME + ".Audio458082.PlaylistManager.";
  // Extras use a prefix without the "Audio458082" part
  private final static String EXTRA_PREFIX = PACK_NAME + ".PlaylistManager.";
  public final static String ACTION_LOAD = ACTION + "action.LOAD";
  public final static String ACTION_EXPAND = ACTION + "action.EXPAND";
  public final static String ACTION_SAVE = ACTION + "action.SAVE";
  public final static String ACTION_CANCEL = ACTION + "action.CANCEL";
  public final static String BROADCAST_PLAYLIST_LOADED =
      ACTION + "broadcast.PLAYLIST_LOADED";
  public final static String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION + "broadcast.PLAYLIST_NOT_LOADED";
  public final static String BROADCAST_PLAYLIST_EXPANDED =
      ACTION + "broadcast.PLAYLIST_EXPANDED";
  public final static String BROADCAST_PLAYLIST_SAVED =
      ACTION + "broadcast.PLAYLIST_SAVED";
  public final static String BROADCAST_PLAYLIST_ERROR =
      ACTION + "broadcast.ERROR";
  public final static String EXTRA_FILENAME =
      EXTRA_PREFIX + "extra.FILENAME";
  /**
   * Private, so only createLoadIntent sets it, always to 0; any other load intent falls back to
   * the one-day default in onHandleIntent.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public final static String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public final static String EXTRA_STATUS =
      EXTRA_PREFIX + "extra.STATUS";
  public final static String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "extra.FILES_RES_ID";
  public final static String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public final static String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public final static String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public final static String EXTRA_SAVE_AFTER_EXPANDING= 
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private final static String PREFS_NAME = "com.bramelio.lagump3letralirik.Audio458082" +
      ".PlaylistManager";
  /**
   * Handed out by getPreferencePrefix so other classes can build keys under the same namespace as
   * the stored status.
   */
  private final static String PREFERENCE_PREFIX = PREFS_NAME + ".";

  private final static String PREFS_STATUS = "STATUS";

  // STATUS-related methods
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Stays UNKNOWN when no status has ever been stored, for example before the service first
    // runs.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(PREFS_STATUS)) {
        // The value was written as the enum's name by storeStatus, so valueOf turns it back into
        // the constant.
        status = PlaylistStatus
            .valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  public static String getPreferencePrefix() {
    return PREFERENCE_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
	  Audio458082_PlaylistManager.currentPlaylist = playlist;
  }

  // INTENT-related static methods
  static Intent createLoadIntent(Context context, String fileName) {
    Intent i = new Intent(ACTION_LOAD, null, context, Audio458082_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, fileName);
    // Zero turns off the age check in loadPlaylist, so a load started through this helper accepts
    // a saved file of any age.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  // Return true if the playlist manager service is busy, false if not busy
  static boolean isBusy(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // LOADING is not counted here, so a plain load leaves the service not busy while EXPANDING
    // counts as both busy and loading.
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  // Return true if the playlist manager service is LOADING, false if not loading
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  // Return true if the playlist manager service is EXPANDING, false if not expanding
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  // Current playlist accessor

  private static Playlist currentPlaylist = null;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  // Instance fields
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistLoader file;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  // Instance methods

  private void setStatus(PlaylistStatus status) {
    // Keeps the in-memory copy, which is used for broadcast extras, in step with the persisted
    // copy, which is used by the static queries.
    this.status = status;
    storeStatus(PREFS_STATUS, status);
  }

  private void storeStatus(String prefsKey, PlaylistStatus toStore) {

    SharedPreferences settings =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(prefsKey, toStore.name());
        // commit writes synchronously, so a status read right after setStatus returns already sees
        // the new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent j = new Intent();
    j.setAction(BROADCAST_PLAYLIST_ERROR);
    j.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status tells receivers which failure happened, for example ERROR_LOADING versus
    // CANCELLED_LOADING.
    j.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      j.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      j.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(j);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent j = new Intent();
    j.setAction(BROADCAST_PLAYLIST_SAVED);
    j.addCategory(Intent.CATEGORY_DEFAULT);
    j.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(j);
  }

  // Constructor, Lifecycle hooks, and IntentService callback

  /**
   * A constructor is required, and must call the super <code>IntentService(String)</code>
   * constructor with a name for the worker thread.
   */
  public Audio458082_PlaylistManager() {
    super("Audio458082_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // Cancel any potential loading or expanding
    if (status != PlaylistStatus.SAVING) {
      if (file != null &&
          (file.isLoading() || file.isSaving())) { // If still loading or saving
        file.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) { // If still pending or running
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * The <code>IntentService</code> calls the method from the default worker
   * thread with the intent that started the service. When this method returns,
   * <code>IntentService</code> stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        final long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          // Filename is not set
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // The cancel request arrives on the main thread while loadPlaylist runs, so the flags are
        // checked only once loadPlaylist has returned; any one of the three flags makes the load
        // count as cancelled.
        if (cancelled || (file != null && file.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null result carries the status set in loadPlaylist (STALE, NOT_FOUND or
        // ERROR_LOADING), or LOADING if the loader stopped early without an exception.
        if (playlist != null) {
          broadcastPlaylistLoaded(filename, playlist);
        } else {
          broadcastPlaylistNotLoaded(filename);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the shared static playlist, so a load or expand must have set it earlier or this
        // request fails at once.
        final Playlist playlistToExpand = currentPlaylist;
        Playlist expanded = null;
        String playlistId = null;
        String filename = "";
        boolean save = false;

        if (playlistToExpand == null) {
          // Playlist was not set
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        playlistId = playlistToExpand.id;
        filename = intent.getStringExtra(EXTRA_FILENAME);
        if (!"".equals(filename)) {
          save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        expanded = expand(playlistToExpand, intent);
        if (status == PlaylistStatus.CANCELLED_EXPANDING) {
          // expand has already reported the cancellation
          return;
        }
        // Covers a cancel that reached the expander while it was building, after expand had passed
        // its own flag check.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
        	// AudioService receives the expanded playlist before any broadcast is sent.
        	AudioService.onPlaylistExpanded(expanded);
          broadcastPlaylistExpanded(expanded);
          // Saving moves the status on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
          // and sends its own broadcast.
          if (save) {
            savePlaylist(expanded, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlistToSave = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null current playlist or a missing filename makes savePlaylist report ERROR_SAVING.
        savePlaylist(playlistToSave, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Are we cancelling?
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs before the intent joins the worker queue, so a cancel takes effect at
      // once instead of waiting behind the work it is meant to stop. The intent is still queued
      // afterwards, and onHandleIntent does nothing with it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // Cancel any potential loading or expanding
        if (file != null) {
          file.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Load the Playlist from Internal Storage
   * 
   * @param inputFileName
   *          Name of the file to load from internal storage
   * @param maximumAgeMillisecs
   *          maximum accepted age of the saved file in millisecs. 0 or less
   *          disables the age check.
   * @return Loaded Playlist, or null if loading was cancelled, the data is
   *         stale or loading failed
   */
  private Playlist loadPlaylist(String inputFileName, long maximumAgeMillisecs) {
    // Initialize file input
	file = new Playlist.PlaylistLoader();
    PlaylistStatus newStatus = null;
    Playlist playlist = null;

    // The loader is stored in the field before it is opened so that onStartCommand or onDestroy
    // can mark it cancelled while it runs.
    if (file != null) {

      try {

        final long loadStartTime = System.currentTimeMillis();

        // Load Playlist object
        file.open(this, inputFileName);

        // Returns with newStatus still null, so the finally block leaves the status as LOADING.
        if (file.isCancelled() || file.hasFailed()) {
          // Then loading has been cancelled
          return null;
        }

        // Load succeeded - get some flags
        final long playlistSaveTime = file.timestamp;
        // This is how long ago the file was saved. With the one-day limit of 86400000 ms, a file
        // saved 90000000 ms ago is stale, and a negative age (a save time in the future) is stale
        // too.
        final long playlistLoadMillisecs =
            loadStartTime - playlistSaveTime;
        // Check age of persistent file
        if (maximumAgeMillisecs > 0 &&
            (playlistLoadMillisecs < 0 || playlistLoadMillisecs > maximumAgeMillisecs)) {
        	
          // Then data is stale - ask for data refresh
          newStatus = PlaylistStatus.STALE;
          return null;

        } else {

          // Get Playlist object
          playlist = file.toPlaylist(this);
          newStatus = PlaylistStatus.FRESH;

          // Pass Playlist to AudioService
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException fnfex) {
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException ioex) {
        ioex.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      } finally {

        // Runs on the early stale return as well, so STALE is recorded before null is returned.
        if (newStatus != null) {
          setStatus(newStatus);
        }
      }
    }

    return playlist;
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent j = new Intent();
      j.setAction(BROADCAST_PLAYLIST_LOADED);
      j.addCategory(Intent.CATEGORY_DEFAULT);

      // Making the loaded playlist current lets later EXPAND and SAVE requests work on it.
      setCurrentPlaylist(playlist);

      j.putExtra(EXTRA_FILENAME, filename);
      j.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(j);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent j = new Intent();
    j.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    j.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status set by loadPlaylist so that receivers can tell stale, missing and
    // unreadable files apart.
    j.putExtra(EXTRA_STATUS, status.name());
    j.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(j);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent j = new Intent();
      j.setAction(BROADCAST_PLAYLIST_EXPANDED);
      j.addCategory(Intent.CATEGORY_DEFAULT);

      setCurrentPlaylist(playlist);

      j.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(j);
    }
  }

  private Playlist expand(Playlist playlistToExpand, Intent intent) {
    Playlist expanded = null;

    // The cancel flag is reported here with its own broadcast; onHandleIntent sees
    // CANCELLED_EXPANDING and returns without sending a second one.
    if (cancelled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistToExpand.id);
      return null;
    } else if (playlistToExpand != null) {
      int filesId = 0, titlesId = 0, descID = 0, trackTypesID = 0;
      Resources r = getResources();

      if (r != null) {
        expander =
            new Playlist.PlaylistExpander(playlistToExpand.id,
                playlistToExpand.name);

        if (expander != null) {
          // Each extra defaults to 0 when the intent does not carry it.
          filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String[] fil = r.getStringArray(filesId);
          String[] tit = r.getStringArray(titlesId);
          String[] des = r.getStringArray(descID);
          String[] typ = r.getStringArray(trackTypesID);

          // Copies the source playlist's metadata so that the expanded playlist keeps it alongside
          // the added tracks.
          expander.description = playlistToExpand.description;
          expander.category = playlistToExpand.category;
          expander.author = playlistToExpand.author;
          expander.extras = playlistToExpand.extras;

          expanded = expander.addTracks(fil, tit, des, typ).build();
        }
      }
    }

    return expanded;
  }

  private void savePlaylist(Playlist playlistToSave, String filename) {
    // A null playlist, a null filename or an empty filename skips the save and falls through to
    // the ERROR_SAVING report below.
    if (!(playlistToSave == null || filename == null || "".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one built from the playlist, so a cancel or onDestroy
      // during the save sees this saving loader.
      file = new Playlist.PlaylistLoader(playlistToSave);
      if (file == null) {
        return;
      }
      try {
        file.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here keeps a successful save from reaching the error report below; an
        // IOException falls through to it.
        return;
      } catch (IOException ioex) {
        ioex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
}
