/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. A LOAD reads a file through a Playlist.PlaylistLoader and accepts it only if it is young
 * enough. An EXPAND adds tracks from four string-array resources to the shared loadedPlaylist
 * through a Playlist.PlaylistExpander, and can save the result. Each step writes its
 * PlaylistStatus to private SharedPreferences, so other components can poll it through the static
 * readers, and announces its outcome by local broadcast. A CANCEL is caught in onStartCommand on
 * the main thread and marks the volatile loader and expander, which the worker checks after each
 * step.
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

public class Audio447137_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this short-lived service instance. It is set by the loaded and
	 * expanded broadcasts and by setLoadedPlaylist, read as the base for EXPAND, and written to
	 * disk by SAVE.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The status, loader, expander and cancelled fields are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared here, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	
	
	public Audio447137_PlaylistManager() {
		super("Audio447137_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept data of any age; without the extra, onHandleIntent
	 * falls back to one day.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.action.LOAD", null,
				context, Audio447137_PlaylistManager.class);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Actions and broadcasts start with this prefix, but extra keys use the shorter
	 * "com.bramelio.lagump3letralirik.PlaylistManager.extra." prefix.
	 */
	public static String getPackagePrefix() { return "com.bramelio.lagump3letralirik.Audio447137.PlaylistManager."; }
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader still writing during SAVING is left alone so that a save is not cut short when
		// the service stops.
		if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
					String filename = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME");
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day, and it still
				// fits in an int before widening.
				long maxAgeMillis = intent.getLongExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked after the load and wins over any result, so a playlist
				// read just before a CANCEL is dropped.
				if (cancelled || loader != null && loader.isCancelled() || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null playlist leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or at
				// LOADING when the loader was cancelled or failed without an exception, and the
				// not-loaded broadcast carries that status.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					/* If the playlist has not been loaded or has expired and it hasn't been cancelled ... */
					
					broadcastPlaylistNotLoaded(filename);
				}
			} else if ("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
                Playlist playlist = null,
                         base_playlist = loadedPlaylist;
    
                if (base_playlist != null) {
                    String audioFingerprintId = base_playlist.id;
    
                    // Each id defaults to 0, so callers must supply all four array ids for
                    // getStringArray to find them.
                    int filesResId = intent.getIntExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID", 0),
                            titlesResId = intent.getIntExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID", 0),
                            descriptionsResId = intent.getIntExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                            trackTypesResId = intent.getIntExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    
                    String filename = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME");
    
                    // Saving needs a non-empty filename plus the flag. A null filename passes this
                    // test, and savePlaylist then turns it into ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base_playlist.id);
                        return;
                    } else if (base_playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander starts from the base playlist's id and name, and the
							// lines below copy its remaining metadata so that the expanded
							// playlist keeps it.
							expander = new Playlist.PlaylistExpander(base_playlist.id, base_playlist.name);
							if (expander != null) {
								String[]  files = r.getStringArray(filesResId),
										   titles = r.getStringArray(titlesResId),
										   descriptions = r.getStringArray(descriptionsResId),
										   types = r.getStringArray(trackTypesResId);
								
								expander.author = base_playlist.author;
								expander.category = base_playlist.category;
								expander.description = base_playlist.description;
								expander.extras = base_playlist.extras;
								
								// The four arrays are passed side by side, as files, titles,
								// descriptions and track types.
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
                    }
    
                    // As with LOAD, a cancelled expander discards whatever build() returned.
                    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, audioFingerprintId);
                    } else if (playlist != null) {
                        // The order matters: AudioService gets the playlist first, the broadcast
                        // then makes it the shared loadedPlaylist, and only after that is it
                        // saved.
                        setStatus(PlaylistStatus.EXPANDED);
    
                        // AudioService receives the expanded playlist. The broadcast below then
                        // replaces loadedPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
    
                        broadcastPlaylistExpanded(playlist);
    
                        if (savePlaylistAfterExpanding) {
							savePlaylist(playlist, filename);
						}
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, audioFingerprintId);
                    }
                } else {
                    // Nothing has been loaded yet, so there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if ("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is currently shared, which may be null; savePlaylist
				// turns a null playlist into ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME"));
			} else if ("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
            }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, before the intent is queued, so it takes effect at once instead
		// of waiting behind the running LOAD or EXPAND. super then still queues the intent, and
		// onHandleIntent ignores it.
		if (intent != null && "com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

    /**
	 * Loads a playlist from a file, if it is not older than the given maximum age
	 *  
	 * @param filename The file containing the playlist data
	 * @param maxAgeMillis The maximum age of the playlist data; zero or less accepts any age
	 * @return The loaded playlist, or null if it hasn't been found, couldn't be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open(), so the age is measured from when the request
				// started. For example, a timestamp 1,000 ms before now with a max age of
				// 86,400,000 is FRESH. A timestamp in the future gives a negative age and is STALE
				// unless the max age is 0 or less.
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				// On cancel or failure the method returns null without changing the status, which
				// leaves the caller's LOADING in place.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long audioFpEffectiveAge = now - loader.timestamp;
					
					if (maxAgeMillis <= 0 || (audioFpEffectiveAge >= 0 && audioFpEffectiveAge <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist before loadedPlaylist is replaced in
						// broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it has to be caught first to be
				// reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves a playlist to a file
	 *  
	 * @param playlist The playlist to save
	 * @param filename The file where the playlist will be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader makes CANCEL and onDestroy act on this save rather than on an
		// earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		    return;
		
		try {
			loader.save(this, filename);
			
			// Success returns early; an IOException falls through to the error report below.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
	 * Updates the status and stores it in the shared preferences
	 * 
	 * @param newStatus The new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so a readStatus call made right after sees the new value.
		storeStatus("STATUS", newStatus);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefsManager = context_wrapper.getSharedPreferences("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager", Context.MODE_PRIVATE);
	    // UNKNOWN is returned when no status has been stored yet. Otherwise the stored enum name
	    // is turned back with valueOf.
	    if (prefsManager != null && prefsManager.contains("STATUS"))
	        status = PlaylistStatus.valueOf(prefsManager.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    
	    return status;
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefsManager = getSharedPreferences("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager", Context.MODE_PRIVATE);
		if (prefsManager != null) {
		    final SharedPreferences.Editor prefsEditor = prefsManager.edit();
		    if (prefsEditor != null) {
		    	prefsEditor.putString(key, status.name());
		    	prefsEditor.commit();
		    }
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is replaced before sending, so receivers that call getLoadedPlaylist
		// see the new one.
		loadedPlaylist = playlist;
		broadcastIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", filename);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", filename);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		broadcastIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String audioFingerprintId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bramelio.lagump3letralirik.Audio447137.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS", status.name());
		// FILENAME and PLAYLIST_ID are added only when known, so receivers can tell which one
		// applies by checking for the extra.
		if (filename != null)
			broadcastIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", filename);
		if (audioFingerprintId != null)
			broadcastIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.PLAYLIST_ID", audioFingerprintId);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static boolean isLoading(ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		// EXPANDING counts as loading here, and isSaving below counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context_wrapper) {
		return readStatus(context_wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
