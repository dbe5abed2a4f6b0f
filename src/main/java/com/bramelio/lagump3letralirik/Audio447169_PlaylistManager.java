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
 * Manages the playlist of which the current track is part of.
 * 
 * It loads, expands and saves the playlist in the background and reports the results through local broadcasts.
 */

public class Audio447169_PlaylistManager extends IntentService {
	
	// Broadcast IDs that can be received by {@link BroadcastReceiver#onReceive(Context, Intent)}. They are appended to the action prefix.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";	// Unable to load a playlist.
	public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";	// Playlist file loaded and submitted.
	public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED"; // Playlist expanded and submitted.
	public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED"; // Playlist saved.
	public static final String BROADCAST_ERROR = "broadcast.ERROR";	// An error occurred.
	
	// Action IDs that can be sent through calls to {@link Context#startService(Intent)}. They are appended to the action prefix.
	public static final String ACTION_LOAD = "action.LOAD";
	public static final String ACTION_EXPAND = "action.EXPAND";
	public static final String ACTION_SAVE = "action.SAVE";
	public static final String ACTION_CANCEL = "action.CANCEL";
	
	// Extras that can be found in Bundle objects sent to or received from this service.
	public static final String EXTRA_STATUS = "com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS"; // Playlist status constants.
	public static final String EXTRA_FILENAME = "com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS"; // How young the playlist has to be in order to be accepted. Must be counted in milliseconds.
	public static final String EXTRA_FILES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID"; // Resource ID of a String array of explicit audio file names to be appended.
	public static final String EXTRA_TITLES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID"; // Resource ID of a String array of titles.
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // Resource ID of a String array of track types.
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // Resource ID of a String array of descriptions.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Start saving automatically with a filename equals to the value of EXTRA_FILENAME.
	
	/**
	 * Volatile because onStartCommand on the main thread writes loadState while the worker thread
	 * in onHandleIntent is using the same loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore; 		// Loads and saves the playlist file.
		private volatile Playlist.PlaylistExpander expander; 			// Expands the Playlist by adding explicit AudioItems to its contents
		/**
		 * Set to true only by onStartCommand on the main thread. Nothing here resets it, so it
		 * holds for the rest of this service instance.
		 */
		private volatile boolean cancelled; 					// ACTION_CANCEL was received.
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mirrored into shared preferences by setStatus, so other components can read it through
	 * readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// Current service status.
	/**
	 * Every action and broadcast string is this prefix plus a suffix, for example
	 * getActionPrefix() + ACTION_LOAD ends in "PlaylistManager.action.LOAD".
	 */
	private static final String actionPrefix = "com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.";		// Prefix for Action and Broadcast IDs.
	private static final String preferencesFilename = "com.bramelio.lagump3letralirik.Audio447169.PlaylistManager";	// Private shared preferences file name.
	private static final String PREF_STATUS = "STATUS";			// The current playlist status preference key.
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;		// The most recently loaded or expanded playlist.
	
	/**
	 * Constructor.
	 */
	public Audio447169_PlaylistManager() {
		// Names the single worker thread. Intents are handled one at a time, in arrival order.
		super("Audio447169_PlaylistManager");
	}
	
	/**
	 * Returns the prefix for Action and Broadcast IDs. The external code is given explicit access for its convenience.
	 * 
	 * @return Prefix for Action and Broadcast IDs.
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}
	
	/**
	 * Helper; creates an Intent containing the action ACTION_LOAD and the specified playlist file name.
	 *
	 * @param context A callback to the environment.
	 * @param filename The name of the playlist file to open.
	 * @return An Intent ready to launch the Audio447169_PlaylistManager.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio447169_PlaylistManager.class);
		intent.putExtra(Audio447169_PlaylistManager.EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist. Leaving the extra out gives the 24
		// hour default in onHandleIntent.
		long maxAge = 0; // No age limit.
		intent.putExtra(Audio447169_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}
	
	/**
	 * Attempts to load a Playlist with the specified filename.
	 * 
	 * If a positive maximum age is given and the playlist file is older than it, it is not used and null is returned.
	 * @param filename The filename of the playlist to load.
	 * @param maxAgeMillis The maximum age the playlist can have, in milliseconds.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		
		playlistStore = new Playlist.PlaylistLoader();
				
		if (playlistStore != null) {
			try {
				// Taken before opening, so the time spent opening is not counted in the age.
				long now = System.currentTimeMillis();
				this.playlistStore.open(this, filename);
				
				// A cancelled or failed open sets no status, so the caller's broadcast carries the
				// earlier LOADING status.
				if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
					p = null; // Nothing changes.
				} else {
					// A negative age (a timestamp later than now) is rejected whenever a limit is
					// set.
					long ageMillis = now - this.playlistStore.timestamp;
					
					// For example, a limit of 86400000 and a file saved 90000000 ms ago gives
					// STALE. A limit of 0 or less accepts any age.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						p = this.playlistStore.toPlaylist(this);
						// FRESH is set only after read returns. If read throws, the status becomes
						// ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
			
						// The audio service receives the playlist before the caller sends any
						// broadcast.
						AudioService.onPlaylistLoaded(p); // Send the loaded playlist to the audio service.
					} else { // Playlist is too old.
						p = null;
						setStatus(PlaylistStatus.STALE);
					}
				}								
			} catch (FileNotFoundException e) {
				// This catch sits ahead of IOException, its superclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				p = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Reads the manager status from the cache. It is the status of the current playlist.
	 * 
	 * It can be used by external services outside of the playlist manager's context.
	 * @param ctx The context where the service is running.
	 * @return Current service status. Returns UNKNOWN if no status can be read.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE);
		
		if (pref != null) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			if (pref.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Whether the current playlist is being expanded or not.
	 * 
	 * It can be used by external services outside of the playlist manager's context.
	 * @param ctx The context where the service is running.
	 * @return true if the playlist is being expanded, otherwise false. Note that this value is not calculated against the playlist ID. 
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}		
	
	/**
	 * Whether the current playlist is being loaded or expanded.
	 * 
	 * It can be used by external services outside of the playlist manager's context.
	 * @param ctx The context where the service is running.
	 * @return true if the playlist is being loaded or expanded, otherwise false. Note that this value is not calculated against the playlist ID. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}		
	
	/**
	 * Whether the current playlist is being saved or expanded.
	 * 
	 * It can be used by external services outside of the playlist manager's context.
	 * @param ctx The context where the service is running.
	 * @return true if the playlist is being saved or expanded, otherwise false. Note that this value is not calculated against the playlist ID. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}		

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If the operation is interruptible, interrupt it.
		if ((status != PlaylistStatus.SAVING) && (this.playlistStore != null) && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
			// Only opening or reading is cut short, and never while the status is SAVING.
			this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;			
		}

		// If the operation is interruptible, interrupt it.
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			// ACTION_CANCEL also reaches this method through super.onStartCommand. It matches no
			// branch and is ignored here.
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				// Written before the work starts, so isLoadingOrExpanding sees it while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 h = 24 * 60 * 60 * 1000 = 86400000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // Default 24 hours.
								
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);

					// Cancellation wins over the result: a playlist that was read successfully is
					// still reported as CANCELLED_LOADING.
					if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) { // Success!
							Intent onSuccess = p != null ? new Intent() : null;

							if (onSuccess != null) {
								onSuccess.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
								onSuccess.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on success. A failed or stale load keeps the
								// previous playlist.
								currentPlaylist = p; // Keep this playlist in memory. It is the main reference used by the service.
								onSuccess.putExtra(EXTRA_FILENAME, filename);
								onSuccess.putExtra(EXTRA_PLAYLIST_ID, p.id);
								this.localBroadcastManager.sendBroadcast(onSuccess);
							}
						} else { // Load failed.
							Intent onFailed = new Intent();
							onFailed.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
							onFailed.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// after a failed or cancelled open.
							onFailed.putExtra(EXTRA_STATUS, status.name()); // Send the cause of the failure.
							onFailed.putExtra(EXTRA_FILENAME, filename);
							this.localBroadcastManager.sendBroadcast(onFailed);					
						}
					} // Loading was not cancelled.
				} else { // filename is invalid.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Keep the current playlist in a local variable, as the static reference may be swapped meanwhile.
				Playlist current = currentPlaylist;
				
				if (current != null) {
					String playlistId = current.id;
					
					// None of the four resource IDs has a usable default. An ID of 0 makes
					// getStringArray throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only if the caller also sets EXTRA_SAVE_AFTER_EXPANDING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist p = null;

					// Checked once, before building. A cancel that arrives later is seen only
					// through expander.isCancelled().
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						Resources res = this.getResources();
						
						if (res != null) {
							// Each expansion replaces any earlier builder. onStartCommand and
							// onDestroy cancel whichever one is current.
							this.expander = new Playlist.PlaylistExpander(current.id, current.name); // Create a new builder from the already loaded playlist in order to add the extension.
							if (this.expander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(typesResId);
								
								// Copy the remaining fields of the current playlist to the builder.
								this.expander.description = current.description;
								// The metadata is copied so the built playlist keeps its description,
								// category, author and extras.
								this.expander.category = current.category;
								this.expander.author = current.author;
								this.expander.extras = current.extras;
								
								p = this.expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a built playlist is dropped if
					// the builder was cancelled.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(p); // Notify the AudioService.
							
							Intent onSuccess = p != null ? new Intent() : null;
							if (onSuccess != null) {
								onSuccess.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
								onSuccess.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep this playlist in memory. It is the main reference used by the service.
								currentPlaylist = p;
								onSuccess.putExtra(EXTRA_PLAYLIST_ID, p.id);
								this.localBroadcastManager.sendBroadcast(onSuccess);
							}
							
							if (saveAfterExpanding) {
								// Runs on the same worker thread after the EXPANDED broadcast, so
								// EXPANDED is then overwritten by SAVING and then SAVED or
								// ERROR_SAVING.
								savePlaylist(p, filename);
							}
						} else { // Expansion failed, or nothing was expanded.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else { // There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Uses the static playlist. If none is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Saves the current playlist to the specified filename.
	 * 
	 * @param p The current playlist which will be serialized.
	 * @param filename The filename where to serialize the playlist.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, produces ERROR_SAVING and an error
		// broadcast carrying the filename.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// A new instance is created to hold the playlist to be saved.
			playlistStore = new Playlist.PlaylistLoader(p);
			
			if (playlistStore != null) {
				try {
					// onDestroy does not cancel the loader while the status is SAVING, so this
					// call is not interrupted by it.
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			} else { // this.playlistStore == null
				return;
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);				
		}
	}

	/**
	 * Sets the current service status.
	 * 
	 * @param status Value of the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows it.
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcasts the end result of the saving operation.
	 * 
	 * @param filename The name of the output playlist file.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(intent);					
	}

	/**
	 * Writes the specified playlist status to a preference.
	 * 
	 * @param key The preference ID. It should be only the status.
	 * @param status Current status of the playlist.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}			
	}

	/**
	 * Broadcasts the last known status of the service status and additional information, if possible.
	 * 
	 * @param filename The value that was passed in EXTRA_FILENAME, or null.
	 * @param playlistId The ID of the current playlist, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is the only cause the receiver gets, for example NOT_FOUND or
		// ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(intent);					
	}

	/**
	 * Provides global access to the current playlist kept by the service.
	 * @return The most recently loaded or expanded playlist, or null if none.
	 */
	static Playlist getCurrentPlaylist() {
		// Shared by all instances. It is null until a load or expansion succeeds or
		// setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/**
	 * Replaces the current playlist kept by the service.
	 * 
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Handled here on the main thread because onHandleIntent would get this intent only
			// after the current work had finished.
			if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				this.cancelled = true;
				
				// Interrupt a running load.
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				// Interrupt a running expansion.
				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stops the service, which calls onDestroy and repeats the interruption checks
				// there.
				stopSelf();
			}
		}
		
		// The intent is still queued, including a cancel, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
