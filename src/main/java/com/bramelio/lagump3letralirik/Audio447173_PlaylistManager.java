/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome as a local broadcast. The jobs are driven by intents whose actions share
 * ACTION_PREFIX. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. The
 * latest loaded or expanded playlist is kept in a static field, which is how EXPAND and SAVE reach
 * the result of an earlier LOAD. A CANCEL intent is acted on at once in onStartCommand, flagging
 * the running loader or expander instead of waiting in the job queue.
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

public class Audio447173_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = 
		"com.bramelio.lagump3letralirik.Audio447173.PlaylistManager."; 

	private static final String EXTRA_PREFIX = 
		"com.bramelio.lagump3letralirik.PlaylistManager."; 

	private static final String PREFS_NAME = 
		"com.bramelio.lagump3letralirik.Audio447173.PlaylistManager"; 

	private static final String STATUS_KEY =
		"STATUS";

	/**
	 * Static, so it outlives any one service instance within the process; LOAD and EXPAND write
	 * it, EXPAND and SAVE read it, and the get/set helpers expose it to other classes.
	 */
	private static Playlist lastPlaylist;
	   
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = 
		PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, by CANCEL; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcaster;
	
	static public String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a playlist
	 * of any age; without this extra, onHandleIntent falls back to a one-day limit.
	 */
	static Intent createLoadIntent(
			final Context context, 
			final String filename) {
		final Intent intent = new Intent(
				Audio447173_PlaylistManager.ACTION_PREFIX + 
					"action.LOAD", 
				null, 
				context, 
				Audio447173_PlaylistManager.class);
		intent.putExtra(
				Audio447173_PlaylistManager.EXTRA_PREFIX +
					"extra.FILENAME", 
				filename);
		intent.putExtra(
				Audio447173_PlaylistManager.EXTRA_PREFIX +
					"extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() { return Audio447173_PlaylistManager.lastPlaylist; }
	static void setCurrentPlaylist(final Playlist playlist) { Audio447173_PlaylistManager.lastPlaylist = playlist; } 
	
	/**
	 * Reads the persisted status, so it works from any component with a context, not only from the
	 * service instance, and returns UNKNOWN when nothing has been stored yet. The stored text is
	 * only written by setStatus via name(), so valueOf round-trips it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = cw.getSharedPreferences(
				Audio447173_PlaylistManager.PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio447173_PlaylistManager.STATUS_KEY)) {
			result = PlaylistStatus.valueOf(
				prefs.getString(
					Audio447173_PlaylistManager.STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));   
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper cw) {
		return Audio447173_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = Audio447173_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = Audio447173_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	public Audio447173_PlaylistManager() {
		super("Audio447173_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is mid-load or mid-save is flagged cancelled, but it is left alone while
		// the status is SAVING.
		if (this.status != PlaylistStatus.SAVING &&
				this.loader != null && 
				(this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = 
					Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (this.expander != null && (
				this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Updates both the field that broadcastError and onDestroy read and the preference that
	 * getStatus reads; callers set the status before broadcasting so the broadcast carries it.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;
		this.saveStatus(
				Audio447173_PlaylistManager.STATUS_KEY, 
				status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		
		final SharedPreferences prefs = this.getSharedPreferences(
				Audio447173_PlaylistManager.PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(
			Audio447173_PlaylistManager.ACTION_PREFIX +
				"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				Audio447173_PlaylistManager.EXTRA_PREFIX +
					"extra.FILENAME", 
				filename);
		this.localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastError(
			final String filename,
			final String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(
			Audio447173_PlaylistManager.ACTION_PREFIX +
				"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so setStatus must be called before this; a null
		// filename or playlist id is simply left out of the extras.
		intent.putExtra(
				Audio447173_PlaylistManager.EXTRA_PREFIX +
					"extra.STATUS", 
				this.status.name());
		if (filename != null) {
			intent.putExtra(
					Audio447173_PlaylistManager.EXTRA_PREFIX +
						"extra.FILENAME", 
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					Audio447173_PlaylistManager.EXTRA_PREFIX +
						"extra.PLAYLIST_ID", 
					playlistId);			
		}
		this.localBroadcaster.sendBroadcast(intent);
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {				
				// Captured before open(), so the time spent loading is not counted toward the age.
				final long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				
				// A cancelled or failed open leaves the status at LOADING and returns null, and
				// onHandleIntent then reports either cancellation or PLAYLIST_NOT_LOADED.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					
					// A negative difference means the stored timestamp lies in the future, which
					// is also treated as stale. Example: with maxAgeMS 86,400,000 and a file
					// stamped 90,000,000 ms before now, diff exceeds the limit, so the result is
					// STALE with a null playlist.
					final long diff = now - this.loader.timestamp;
				
					// a non-positive max age accepts a playlist of any age
					if (maxAgeMS > 0 && (
							diff < 0L || 
							diff > maxAgeMS)) {
						this.setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file reports NOT_FOUND instead of ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// error broadcast, without creating a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {	
			this.setStatus(PlaylistStatus.SAVING);
		
			// Replacing the shared loader lets CANCEL reach this save; onDestroy leaves it alone
			// because the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);		
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, int startId) {
	
		// IntentService queues intents for a single worker thread, so a CANCEL handled only in
		// onHandleIntent would wait behind the very job it should stop; it is acted on here, on
		// the main thread, instead.
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio447173_PlaylistManager.ACTION_PREFIX +
					"action.CANCEL").equals(action)) {
				
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = 
							Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// The cancel intent is still queued through super and later reaches onHandleIntent, where
		// it lands in an empty branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio447173_PlaylistManager.ACTION_PREFIX +
					"action.LOAD").equals(action)) {

				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
					Audio447173_PlaylistManager.EXTRA_PREFIX +
						"extra.FILENAME");

				// Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
				// absent; createLoadIntent always supplies 0 instead.
				final long maxAge = intent.getLongExtra(
					Audio447173_PlaylistManager.EXTRA_PREFIX +
						"extra.MAX_AGE_MILLISECS",
					24 * 60 * 60 * 1000L);
				
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (this.cancelled ||
							(loader != null && this.loader.isCancelled()) ||
							(expander != null && this.expander.isCancelled())) {
						
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						final Intent notFoundIntent = new Intent();
						notFoundIntent.setAction(
							Audio447173_PlaylistManager.ACTION_PREFIX +
								"broadcast.PLAYLIST_NOT_LOADED");
						notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notFoundIntent.putExtra(
								Audio447173_PlaylistManager.EXTRA_PREFIX +
									"extra.STATUS", 
								this.status.name());
						notFoundIntent.putExtra(
								Audio447173_PlaylistManager.EXTRA_PREFIX +
									"extra.FILENAME", 
								filename);
						this.localBroadcaster.sendBroadcast(notFoundIntent);
					} else {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(
								Audio447173_PlaylistManager.ACTION_PREFIX +
									"broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting, so a receiver reacting to
							// PLAYLIST_LOADED can read it through getCurrentPlaylist or send
							// EXPAND.
							Audio447173_PlaylistManager.lastPlaylist = playlist;
							
							loadedIntent.putExtra(
									Audio447173_PlaylistManager.EXTRA_PREFIX +
										"extra.FILENAME", 
									filename);
							loadedIntent.putExtra(
									Audio447173_PlaylistManager.EXTRA_PREFIX +
										"extra.PLAYLIST_ID", 
									playlist.id);
							this.localBroadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if ((Audio447173_PlaylistManager.ACTION_PREFIX +
					"action.EXPAND").equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on whatever an earlier LOAD or EXPAND left here; with nothing
				// stored it fails with ERROR_EXPANDING.
				final Playlist loadedPlaylist = Audio447173_PlaylistManager.lastPlaylist;

				if (loadedPlaylist == null) { 
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null,  null);
				} else {
					
					final String id = loadedPlaylist.id; 
					
					// Each id names a string-array resource, with 0 as the default when the extra
					// is missing; all four arrays are passed together to addTracks.
					final int filesResId = intent.getIntExtra(
						Audio447173_PlaylistManager.EXTRA_PREFIX +
							"extra.FILES_RES_ID",
						0);

					final int titlesResId = intent.getIntExtra(
						Audio447173_PlaylistManager.EXTRA_PREFIX +
							"extra.TITLES_RES_ID",
						0);
					
					final int descriptionsResId = intent.getIntExtra(
						Audio447173_PlaylistManager.EXTRA_PREFIX +
							"extra.DESCRIPTIONS_RES_ID",
						0);
	
					final int trackTypesResId = intent.getIntExtra(
						Audio447173_PlaylistManager.EXTRA_PREFIX +
							"extra.TRACK_TYPES_RES_ID",
						0);
										
					final String filename = intent.getStringExtra(
						Audio447173_PlaylistManager.EXTRA_PREFIX +
							"extra.FILENAME");
					
					// Saving after expansion needs the flag to be set. An empty filename turns it
					// off, but a missing filename leaves it on, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean autoSave = (
						!"".equals(filename) &&
							intent.getBooleanExtra(
								Audio447173_PlaylistManager.EXTRA_PREFIX +
									"extra.SAVE_AFTER_EXPANDING", 
								false));
					
					// A CANCEL that arrived before this job started stops it here, before any
					// resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							
							this.expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.name);
							
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								
								// Id and name go through the constructor and the remaining
								// metadata is copied here, so the expanded playlist keeps the
								// loaded playlist's details.
								this.expander.description = loadedPlaylist.description;
								this.expander.extras = loadedPlaylist.extras;
								this.expander.author = loadedPlaylist.author;
								this.expander.category = loadedPlaylist.category;
								
								playlist = this.expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
	
					// The expander's own cancel flag is checked before the null result, so a
					// cancel during addTracks reports CANCELLED_EXPANDING.
					if (this.expander != null && this.expander.isCancelled()) { 
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else  if (playlist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					} else {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// lastPlaylist is replaced with the expanded one only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						final Intent intent2 = new Intent();
						intent2.setAction(
							Audio447173_PlaylistManager.ACTION_PREFIX +
								"broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);

						Audio447173_PlaylistManager.lastPlaylist = playlist;

						intent2.putExtra(
								Audio447173_PlaylistManager.EXTRA_PREFIX +
									"extra.PLAYLIST_ID", 
								playlist.id);
						this.localBroadcaster.sendBroadcast(intent2);		
						// Auto-save runs after the EXPANDED broadcast, so a SAVED or error
						// broadcast follows it.
						if (autoSave) { 
							this.savePlaylist(playlist, filename);
						}
					}
				}
			} else if ((Audio447173_PlaylistManager.ACTION_PREFIX +
					"action.SAVE").equals(action)) {
				
				// Saves the static playlist, which holds the result of the latest successful LOAD
				// or EXPAND.
				this.setStatus(PlaylistStatus.SAVING);
				
				playlist = Audio447173_PlaylistManager.lastPlaylist;
				final String filename = intent.getStringExtra(
						Audio447173_PlaylistManager.EXTRA_PREFIX +
							"extra.FILENAME");
				
				this.savePlaylist(playlist, filename);
			} else if ((Audio447173_PlaylistManager.ACTION_PREFIX +
					"action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
