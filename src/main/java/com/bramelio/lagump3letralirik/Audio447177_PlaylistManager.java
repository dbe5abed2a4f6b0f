/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and keeps the last loaded or expanded playlist in a
 * static field. Each request records a PlaylistStatus both in the instance and in private shared
 * preferences, and the static helpers read it back from any context. Loading accepts a saved
 * playlist only if its timestamp is within a maximum age. Expanding builds a new playlist from the
 * current one plus four string-array resources and can save it afterwards. A CANCEL intent is
 * handled on the main thread in onStartCommand: it flags the worker and cancels the active loader
 * or expander before the service stops.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio447177_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance of the service and read through getCurrentPlaylist; LOAD and EXPAND
	 * replace it only on success, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	public static final String ACTION_LOAD = "com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.action.SAVE";
	
	public static final String BROADCAST_LOADED = "com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = "com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = "com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = "com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.bramelio.lagump3letralirik.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS";

	/**
	 * Last status set by setStatus; the same value is also written to shared preferences, and
	 * broadcastError copies it into its broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread; nothing resets it,
	 * so once true, every later LOAD or EXPAND handled by this instance reports a cancelled
	 * status.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Loader and expander of the request in progress, kept in fields so onStartCommand and
	 * onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Reads the value that setStatus stored under key STATUS in the same preferences file, falling
	 * back to UNKNOWN when the key is absent; being persisted, it still gives the last recorded
	 * state after the service has stopped.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains("STATUS") ) {
			value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return value;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus pls = getStatus(wrapper); 
		return ( pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus pls = getStatus(wrapper); 
		return ( pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING );
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		PlaylistStatus pls = getStatus(wrapper); 
		return ( pls == PlaylistStatus.EXPANDING );
	}

	/**
	 * Prefix shared by every ACTION_ and BROADCAST_ string in this class, but not by the EXTRA_
	 * keys.
	 */
	public static String getActionPrefix() {
		return "com.bramelio.lagump3letralirik.Audio447177.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, final String playlistFileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio447177_PlaylistManager.class);    	
        intent.putExtra(EXTRA_FILENAME, playlistFileName); 
        // A max age of 0 turns off the freshness check in loadPlaylist, so this intent loads the
        // playlist whatever its age; without the extra, the handler would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	public Audio447177_PlaylistManager() {
		super("Audio447177_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Interrupt load-in-progress or append-in-progress thread (if any are running).
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled on destroy; a pending or running expander is cancelled in every case.
		if ( status != PlaylistStatus.SAVING
				&& loader != null
				&& ( loader.isLoading() || loader.isSaving() ) ) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( expander != null
				&& ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent reaches the worker queue, so a CANCEL can
		// interrupt a request that onHandleIntent is still processing; the volatile fields make
		// the flags visible to the worker.
		if ( intent != null ) {
			String action = intent.getAction();
		
			if ( ACTION_CANCEL.equals(action) ) {	
				this.cancelled = true;
				
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				
				// The intent is still passed to super below and queued, but onHandleIntent does
				// nothing for CANCEL.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {    
        if ( intent != null ) {
            final String action = intent.getAction();
            
            if ( ACTION_LOAD.equals(action) ) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 86400000 ms, one day: a playlist saved 2 hours ago (age
                // 7200000) loads as FRESH, while one saved 30 hours ago becomes STALE and yields
                // null.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ( fileName == null || "".equals(fileName) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxage);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is discarded and currentPlaylist stays unchanged when a cancel
                    // arrived meanwhile.
                    if ( cancelled
                            || ( loader != null && loader.isCancelled() )
                            || ( expander != null && expander.isCancelled() ) 
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
					else if ( playlist != null ) {
                        if ( playlist != null ) {        		        
	                        final Intent broadcast = new Intent();
	        		        broadcast.setAction(BROADCAST_LOADED);
	        		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);		       
	                        // currentPlaylist is replaced before the broadcast is sent, so
	                        // receivers calling getCurrentPlaylist see the new playlist.
	                        currentPlaylist = playlist;
	        		        broadcast.putExtra(EXTRA_FILENAME, fileName);
	        		        broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);		        
	        		        broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING
                        // from loadPlaylist, or still LOADING when the loader reported failure
                        // without throwing.
                        final Intent broadcast = new Intent();
        		        broadcast.setAction(BROADCAST_NOT_LOADED);		        
        		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		        broadcast.putExtra(EXTRA_STATUS, status.name());
        		        broadcast.putExtra(EXTRA_FILENAME, fileName);
        		        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;

                if ( oldPlaylist != null ) {
                	final String playlistId = oldPlaylist.id;
                    // All four ids must name string arrays; a missing extra defaults to 0, which
                    // getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag; a null file name passes this test, but
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = ( ! "".equals(fileName) )
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);                        
                        return;
					}
					else if ( oldPlaylist != null ) {
                        Resources resources = getResources();

                        if ( resources != null ) {
                            // The expander starts from the old playlist's id and name, and below
                            // it copies description, category, author and extras, so the built
                            // playlist keeps the same identity and metadata.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name); 

                            if ( expander != null ) {
                                String[] fileList = resources.getStringArray(filesResId); 
                                String[] titleList = resources.getStringArray(titlesResId);
                                String[] descriptionList = resources.getStringArray(descriptionsResId);
                                String[] trackTypeList = resources.getStringArray(trackTypesResId);

                                expander.description = oldPlaylist.description;
                                expander.category = oldPlaylist.category;
                                expander.author = oldPlaylist.author;
                                expander.extras = oldPlaylist.extras;

                                newPlaylist = expander
                                        .addTracks(fileList, titleList, descriptionList, trackTypeList)
                                        .build();
                            }
                        }
                    }

                    // A cancel during addTracks or build overrides the result, and currentPlaylist
                    // then keeps the old playlist.
                    if ( ( expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
					else if ( newPlaylist != null ) {
                        setStatus(PlaylistStatus.EXPANDED);
    
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);
        		        
        		        if ( newPlaylist != null ) {
	                        
	                        final Intent broadcast = new Intent();
	        		        broadcast.setAction(BROADCAST_EXPANDED);
	        		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);		       
	                        currentPlaylist = newPlaylist;
	        		        broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);		        
	        		        broadcaster.sendBroadcast(broadcast);
	        		        
                        }

                        // Saving runs after the EXPANDED broadcast and moves status on to SAVING,
                        // then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // EXPAND needs a playlist loaded earlier; with none, the error broadcast
                    // carries neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ( ACTION_SAVE.equals(action) ) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            	;
            }
        }
    }

	private Playlist loadPlaylist(final String playlistFileName, final long maxage) {
        Playlist playlist = null;

        // Stored in the field before opening, so a cancel from the main thread can mark it
        // CANCELLED mid-load.
        loader = new Playlist.PlaylistLoader();

        if ( loader != null ) {
            try {
                long now = System.currentTimeMillis();
                loader.open(Audio447177_PlaylistManager.this, playlistFileName);

                if ( ! ( loader.isCancelled() || loader.hasFailed() ) ) {
                    long age = now - loader.timestamp;

                    // A max age of 0 or less accepts any age; otherwise the age must lie between 0
                    // and maxage inclusive, so a timestamp later than now (negative age) counts as
                    // STALE.
                    if ( maxage <= 0L || ( age >= 0L && age <= maxage ) ) {
                        playlist = loader.toPlaylist(Audio447177_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist as soon as it is built, still on the
                        // worker thread.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String fileName) {
        if ( playlist != null && fileName != null && ! "".equals(fileName) ) {
            setStatus(PlaylistStatus.SAVING);              

            // Replaces the loader field with one wrapping the playlist to save, so the cancel
            // paths act on this save.
            loader = new Playlist.PlaylistLoader(playlist);

            if ( loader != null ) {
                try {
                    loader.save(Audio447177_PlaylistManager.this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);                
                    
                    // Returning skips the error path below, which all other outcomes reach: null
                    // playlist, null or empty name, or an IOException.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
        
    }
	
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call made right after sees the new value.
        saveStatus("STATUS", status);
    }

	private void saveStatus(String key, PlaylistStatus value) {
    	
		SharedPreferences prefs = getSharedPreferences("com.bramelio.lagump3letralirik.Audio447177.PlaylistManager", Context.MODE_PRIVATE);
		
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if ( editor != null ) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}    	
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);		       
        broadcast.putExtra(EXTRA_FILENAME, fileName);		        
        broadcaster.sendBroadcast(broadcast);	                        
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);		       
        // Receivers tell a cancel from a failure by this status, for example CANCELLED_EXPANDING
        // versus ERROR_EXPANDING; file name and id are added only when known.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);	                        
    }
    
}
