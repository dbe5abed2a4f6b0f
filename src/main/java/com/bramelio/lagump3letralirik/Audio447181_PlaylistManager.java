/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, saving it, and cancelling. Each step
 * records a status both in a volatile field and in private SharedPreferences, so the static status
 * queries can read progress from other components. Each outcome is reported as a local broadcast
 * carrying the file name, status name or playlist id. The loaded or expanded playlist is held in a
 * static field, so expand and save intents act on whatever the last load or expand produced.
 * Cancel requests arrive in onStartCommand on the main thread and flag the running loader or
 * expander, which onHandleIntent checks before it reports.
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

public class Audio447181_PlaylistManager extends IntentService {
	// Broadcast intents
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String FILENAME = "com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Obtained in onCreate; every broadcast method uses it, so they rely on onCreate having run
	 * first.
	 */
	private LocalBroadcastManager broadcastManager;
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String PLAYLIST_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.PLAYLIST_ID";
	// current playlist (loaded or expanded)
	private static Playlist currentPlaylist = null;
	// current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned for each expand so onStartCommand and onDestroy can cancel the expansion while it
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expandBuilder;
	// instance of loader for playlists (loading or saving)
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Maximum accepted age of the saved data in milliseconds; a value of 0 or less turns the age
	 * check off, and when the extra is absent a load defaults to one day.
	 */
	private static final String MAX_AGE = "com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPAND = "com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	// Actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * This and the next three keys carry resource ids of string arrays used as parallel inputs for
	 * expanding; each reads as 0 when absent.
	 */
	private static final String FILES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries the status enum name in not-loaded and error broadcasts, so receivers can tell why a
	 * request failed.
	 */
	private static final String STATUS = "com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS";

	private static final String DESCRIPTIONS_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TITLES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The name given to the superclass names the IntentService worker thread.
	 */
	public Audio447181_PlaylistManager() {
		super("Audio447181_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; MAX_AGE is 0, so a load started this way accepts
	 * saved data of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio447181_PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		intent.putExtra(MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loaded data is accepted, and null when it is stale, not
	 * found or fails with an I/O error. Age is start time minus timestamp. For example, 5000
	 * - 1000 = 4000 ms passes only if maxAgeMillis >= 4000. A negative age is rejected unless
	 * maxAgeMillis <= 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in a field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled while open() runs.
		this.loader = new Playlist.PlaylistLoader();
		Playlist lod = null;
		PlaylistStatus status_err;
		if (this.loader != null) {
			try {
				// Taken before open(), so the age is measured from the start of the load, not from
				// its end.
				long time_start = System.currentTimeMillis();
				this.loader.open(this, filename);
				// If the loader was cancelled or failed, no status is set here and null is
				// returned, so the stored status stays LOADING, as set by the caller.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long time_lod = time_start - this.loader.timestamp;
					// With the default one-day limit of 86400000 ms, a timestamp 90000000 ms old
					// fails this test and the status becomes STALE.
					if (maxAgeMillis <= 0 || time_lod >= 0 && time_lod <= maxAgeMillis) {
						lod = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller sends its
						// loaded broadcast.
						AudioService.onPlaylistLoaded(lod);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				status_err = PlaylistStatus.NOT_FOUND;
				setStatus(status_err);
			} catch (IOException e) {
				e.printStackTrace();
				status_err = PlaylistStatus.ERROR_LOADING;
				setStatus(status_err);
			}
		}
		return lod;
	}

	/**
	 * Reads the status persisted by writeStatus from the same preferences file, so it works
	 * without a reference to the running service; a missing key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns a constant, so the static field initializers that call it get the same prefix
	 * whatever order they run in.
	 */
	public static String getActionPrefix() {
		return "com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.";
	}

	/**
	 * The playlist is static, so it is shared by every instance; later ACTION_EXPAND and
	 * ACTION_SAVE intents read it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Invalid input, meaning a null playlist or a null or empty file name, goes straight to
	 * ERROR_SAVING and an error broadcast. The success path returns early, so the error handling
	 * below runs only after an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus var4;
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null == this.loader) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			var4 = PlaylistStatus.ERROR_SAVING;
			this.setStatus(var4);
			this.broadcastError(filename, (String) null);
		} else {
			var4 = PlaylistStatus.ERROR_SAVING;
			this.setStatus(var4);
			this.broadcastError(filename, (String) null);
		}
	}

	/**
	 * Keeps the in-memory status, which feeds the STATUS extra and onDestroy, in step with the
	 * persisted copy read by the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		// registered BroadcastReceivers (local to application)
		// receive intent
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Also replaces the shared current playlist, so receivers only get its id and fetch the object
	 * via getCurrentPlaylist; playlist must not be null.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(FILENAME, filename);
		intent.putExtra(PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra gives the reason, for example STALE, NOT_FOUND or ERROR_LOADING, or LOADING
	 * when the loader failed without an exception.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		intent.putExtra(FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Replaces the shared current playlist with the expanded one, so a following ACTION_SAVE
	 * writes the expanded version.
	 */
	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously on the worker thread, so readStatus sees the new value as soon
	 * as this returns.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null file name or playlist id is left out of the extras rather than sent as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		// registered BroadcastReceivers (local to application)
		// receive intent
		this.broadcastManager.sendBroadcast(intent);
	}

	// Returns the current playlist, if any.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, which keeps its last value until the next setStatus call.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before delivering any intent, so the manager exists before
		// the first broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we're saving a playlist let that continue.
		// Otherwise, if the loader is loading or saving, cancel it
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// Marks the loader cancelled directly instead of calling a method, the same way
			// onStartCommand does.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != expandBuilder && (expandBuilder.isRunning() || expandBuilder.isPending())) {
			expandBuilder.cancel();
		}
		// Called last, after the cancellations have been flagged.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, so the loader and expander
		// fields belong to the current intent.
		Playlist tracks = null;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work starts, so isLoadingOrExpanding reports true for the
				// whole load.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// default maximum age: one day
				long MAX_PLAYOLDER_AGE = 86400000L;
				long maxAgeMillis = intent.getLongExtra(MAX_AGE, MAX_PLAYOLDER_AGE);
				if (filename != null && !"".equals(filename)) {
					tracks = this.loadPlaylist(filename, maxAgeMillis);
					// don't report a result if cancelled or still busy
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expandBuilder == null || !expandBuilder.isCancelled())) {
						if (tracks != null) {
							this.broadcastLoaded(filename, tracks);
						} else {
							this.broadcastNotLoaded(filename);
						}
					} else {
						// Overwrites whatever status loadPlaylist set, so a cancelled load is
						// always reported as CANCELLED_LOADING.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, (String) null);
					}
				} else {
					// A null or empty file name never reaches loadPlaylist.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, (String) null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// expand the current playlist
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					// Saved here so the error broadcasts below can name the source playlist.
					String expSrcPlaylistId = current.id;
					Playlist expanded = null;
					int files_res_id = intent.getIntExtra(FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// Only an empty name disables saving; with the flag set, a null name still
					// gives true, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPAND, false);
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the whole expansion.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, current.id);
						return;
					} else if (current != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Seeded with the source id and name, so the expanded playlist keeps
							// the same id that the broadcasts carry.
							this.expandBuilder = new Playlist.PlaylistExpander(current.id, current.name);
							if (null != this.expandBuilder) {
								String[] dataFiles = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] trackTypes = resources.getStringArray(track_types_res_id);
								expandBuilder.category = current.category;
								expandBuilder.author = current.author;
								expandBuilder.extras = current.extras;
								expandBuilder.description = current.description;
								// The four arrays are passed together as parallel per-track
								// inputs, then build() produces the new playlist.
								expanded = this.expandBuilder.addTracks(dataFiles, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A null expander, as when resources were null, still reaches the expanded
					// check and ends in ERROR_EXPANDING.
					if (null == this.expandBuilder || !this.expandBuilder.isCancelled()) {
						if (expanded != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							this.broadcastExpanded(expanded);
							// Saving runs after the expanded broadcast, and savePlaylist moves the
							// status on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpand) {
								this.savePlaylist(expanded, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError((String) null, expSrcPlaylistId);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, expSrcPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set again inside savePlaylist when the input is valid; a null current playlist
				// ends as ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				this.savePlaylist(playlist, intent.getStringExtra(FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}


	// Cancel requests are handled here so that they take effect
	// while onHandleIntent() is still working on an earlier intent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so it can flag the work while onHandleIntent is still
				// blocked in a load or expand.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expandBuilder != null) {
					expandBuilder.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass, which queues it; its branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
