/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording progress as a status name in shared preferences and reporting results as local
 * broadcasts. A load reads a named file and rejects it as stale when it is older than the
 * requested maximum age; a loaded or expanded playlist is kept in a static field that the expand
 * and save steps later read. Expanding needs a playlist already loaded, builds a fuller one from
 * four string-array resources and can save it afterwards. Cancel requests act in onStartCommand on
 * the calling thread, so they reach work that is already running.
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

public class Audio447128_PlaylistManager extends IntentService {
	/**
	 * Preference file that keeps only the last status under KEY_STATUS, so the static query
	 * methods can report progress without a service instance.
	 */
	private static final String PREFS_NAME =
			"com.bramelio.lagump3letralirik.Audio447128.PlaylistManager";
	private static final String PREFIX =
			"com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.";
	// Extras use a prefix of their own, without the "Audio447128." part.
	private static final String EXTRA_PREFIX =
			"com.bramelio.lagump3letralirik.PlaylistManager.extra.";

	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static so it outlives each service instance; set by a successful load or expand or by
	 * setLoadedPlaylist, and read by expand and save.
	 */
	private static Playlist loadedPlaylist;

	@SuppressWarnings("FieldCanBeLocal")
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields from another thread while
	 * onHandleIntent is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio447128_PlaylistManager() {
		super("Audio447128_PlaylistManager");
	}

	/* package */ static Intent createLoadIntent(
			@SuppressWarnings("SameParameterValue") final Context context,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio447128_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, overriding the one-day
		// default used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the file opened, was neither cancelled nor failed, and is fresh
	 * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or unchanged
	 * if the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				final long then = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillis 86,400,000 (one day) and a file saved 25 hours
					// ago, the difference is 90,000,000, which exceeds the limit, so the status
					// becomes STALE; a negative difference, meaning a timestamp in the future, is
					// also stale.
					final long millisSinceLoaded = then - loader.timestamp;
					if ((0 < maxAgeMillis) &&
							((0 > millisSinceLoaded) ||
									(millisSinceLoaded > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/* package */ static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status has been stored; valueOf throws if the stored string is
		// not a PlaylistStatus name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((null != preferences) && preferences.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/* package */ static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is rejected as ERROR_SAVING before any writing;
	 * the playlist is wrapped in a new loader kept in the field so onDestroy can see it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException ioException) {
					ioException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Commits to preferences synchronously so the static getStatus callers see the new status at
	 * once.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writePreference(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writePreference(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers must set the error status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/* package */ static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/* package */ static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (PlaylistStatus.EXPANDING == getStatus(contextWrapper));
	}

	/* package */ static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((PlaylistStatus.LOADING == status) ||
				(PlaylistStatus.EXPANDING == status));
	}

	/* package */ static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((PlaylistStatus.SAVING == status) ||
				(PlaylistStatus.EXPANDING == status));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//noinspection ConstantConditions
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed; a load is marked
		// cancelled only while the loader is still loading or saving.
		if ((PlaylistStatus.SAVING != status) && (null != loader) &&
				(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load, including the
				// filename check.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
						(((1000L * 60L) * 60L) * 24L) * 1L);
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over a loaded playlist and is reported as
					// CANCELLED_LOADING even if loading succeeded.
					if (cancelled || ((null != loader) && loader.isCancelled()) ||
							((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The not-loaded broadcast carries the status set by loadPlaylist, so
						// receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basicPlaylist = getLoadedPlaylist();
				if (null == basicPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = basicPlaylist.id;
					// A missing extra gives id 0, which is not a valid resource id, so the later
					// getStringArray call would throw.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					// Checked before building, so a cancel that arrived earlier skips the resource
					// reads entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basicPlaylist.id);
						return;
					} else if (null != basicPlaylist) {
						final Resources resources = getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistExpander(basicPlaylist.id,
									basicPlaylist.name);
							if (null != expander) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								// Playlist metadata is copied from the loaded playlist so only the
								// track list differs in the expanded result.
								expander.author = basicPlaylist.author;
								expander.description = basicPlaylist.description;
								expander.category = basicPlaylist.category;
								expander.extras = basicPlaylist.extras;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// The expander is checked first because a cancel can arrive while addTracks is
					// running.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						// Order matters: status EXPANDED, AudioService notified, broadcast (which
						// replaces loadedPlaylist), then the optional save, whose status follows
						// EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist, filename);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently in the static field, which may be a loaded
				// or an expanded one.
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else //noinspection StatementWithEmptyBody
				if (ACTION_CANCEL.equals(action)) {
				}
		}
	}

	private void broadcastPlaylistLoaded(final String filename,
	                                     final Playlist playlist) {
		if (null != playlist) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced here, so getLoadedPlaylist returns the new playlist
			// only once a successful load reaches this step.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist,
	                                       final String filename) {
		if (null != playlist) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the basic one, so a later save writes the expanded
			// version.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
	                          final int startId) {
		// Cancel is handled here, before the intent is queued, because onHandleIntent runs
		// requests one at a time and would only see it after the current work ends; the queued
		// cancel intent itself does nothing.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
