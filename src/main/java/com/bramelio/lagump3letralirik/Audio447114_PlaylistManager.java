/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Callers start it with ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intents, which onHandleIntent runs one at a time. ACTION_CANCEL is handled at once
 * in onStartCommand by flagging the loader and expander fields. The result is kept in the static
 * sharedPlaylist. Every state change goes through setStatus, which also writes the status to
 * SharedPreferences so readStatus can report progress from any context.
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

public class Audio447114_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_PREFIX = "com.bramelio.lagump3letralirik.Audio447114.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// Broadcast returns
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras
	public static final String EXTRA_PREFIX = "com.bramelio.lagump3letralirik.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist set by a load or expand broadcast stays readable through
	 * getSharedPlaylist by other components in the same process after this service instance is
	 * destroyed.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and polled by the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;

	public Audio447114_PlaylistManager() {
		super("Audio447114_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, context, Audio447114_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so a file loaded this way is
		// accepted however old its timestamp is.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String
	getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Reads the value saveStatus commits under "STATUS" in the same preferences file, so it works
	 * from any context without a running service. When no status has been stored yet, it returns
	 * UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				ret = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	@Override
	public void onCreate() {
            super.onCreate();
            broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void
	onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. Intents from
				// createLoadIntent always carry 0, which disables the age check.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000); // A day
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel paths, whether the flag, the loader or the expander,
					// turns the outcome into CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled &&
								((playlistLoader == null) || !playlistLoader.isCancelled()) &&
								((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Broadcast Loaded message
							broadcastPlaylistLoaded(filename, playlist);
						}
						else {
							// Broadcast Not loaded message
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist originalPlaylist = getSharedPlaylist();
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					// The resource ids default to 0 when the extras are missing, and the ids are
					// passed straight to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the save flag is still read, and
					// savePlaylist then reports ERROR_SAVING for the null name.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (!cancelled) {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander constructor only takes id and name, so the
									// other metadata is copied here.
									playlistExpander.description = originalPlaylist.description;
									playlistExpander.extras = originalPlaylist.extras;
									playlistExpander.author = originalPlaylist.author;
									playlistExpander.category = originalPlaylist.category;
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					// Checked after the build so that a cancel arriving from onStartCommand while
					// tracks were being added takes priority over a built playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast, and
						// broadcastPlaylistExpanded replaces sharedPlaylist before receivers run.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist handles a null shared playlist or filename by broadcasting
				// ERROR_SAVING.
				savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand()
			}
		}
	}

	/**
	 * The loader is left alone during SAVING so an in-progress write is not cut off. A pending or
	 * running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel the action
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * onStartCommand runs on the main thread as soon as the intent arrives, whereas onHandleIntent
	 * queues intents behind the current job. Cancelling here is therefore the only way to
	 * interrupt a running load or expand.
	 */
	@Override
	public int
	onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel the action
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

    /**
     * Returns the playlist only when the file opens, is neither cancelled nor failed, and is fresh
     * enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or left at LOADING.
     */
    private Playlist
    loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
        	try {
        		// The current time is taken before open(), so the time spent reading does not add
        		// to the measured age.
        		long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	                long age = now - playlistLoader.timestamp;
	                // Example: with maxAge 86,400,000 ms and a timestamp 7,200,000 ms old, the
	                // file is FRESH. At 90,000,000 ms old, or with a timestamp in the future
	                // (negative age), it is STALE.
	                if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
		                playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
	                }
	                else {
	                	setStatus(PlaylistStatus.STALE);
	                }
                }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		// Null or empty inputs skip the write, and any IOException leaves ok false. Both cases end
		// in ERROR_SAVING plus an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        // Replacing playlistLoader lets onDestroy and onStartCommand see the saving loader.
	        playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader != null) {
        		try {
	        		playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

	private void
	broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is set before sendBroadcast, so receivers that call
		// getSharedPlaylist get this playlist.
		setSharedPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void
	broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field already holds the outcome from loadPlaylist, for example STALE or
		// NOT_FOUND, so receivers can tell why the load failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void
	broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setSharedPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void
	broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void
	broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when non-null. Receivers must therefore expect
		// either, both or neither.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The field serves onDestroy and the broadcasts. The persisted copy serves readStatus.
	 */
	private void
	setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void
	saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences("com.bramelio.lagump3letralirik.Audio447114.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is readable before the following
				// broadcast goes out.
				edit.commit();
			}
		}
	}

}
