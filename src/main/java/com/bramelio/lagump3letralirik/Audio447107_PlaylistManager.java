/*
 * Loads a playlist from a file, expands the shared playlist with tracks listed in string-array
 * resources, and saves a playlist to a file, handling queued intents one at a time on the
 * IntentService worker thread. Each step writes its PlaylistStatus to private SharedPreferences,
 * so the static getStatus, isLoading, isExpanding and isSaving queries can read it from other
 * components, and reports its outcome on the local broadcast bus. The static sharedPlaylist passes
 * results between steps: a load or an expansion replaces it, an expansion starts from it and
 * ACTION_SAVE writes it. ACTION_CANCEL is intercepted in onStartCommand on the main thread, so it
 * can reach work that is already running.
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

public class Audio447107_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; setSharedPlaylist, a successful load and a
     * successful expansion replace it, while expansion and save read it.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand, and never cleared again in this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrored into preferences by setStatus; broadcastError and the not-loaded broadcast copy
     * this field's name into EXTRA_STATUS, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_PREFIX = "com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.bramelio.lagump3letralirik.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    // For broadcasting on the local broadcast bus:
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.bramelio.lagump3letralirik.Audio447107.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    public Audio447107_PlaylistManager() {
        super("Audio447107_PlaylistManager");
    }

    /**
     * The max age is 0, so a playlist loaded through this intent is accepted however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio447107_PlaylistManager.ACTION_LOAD, null, 
            context, Audio447107_PlaylistManager.class);
        
        intent.putExtra(Audio447107_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio447107_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
        	(long)0);
        
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is missing, unreadable or stale, or when the
     * open was cancelled or failed without an exception; in that last case no status is set here,
     * so it stays LOADING as the caller left it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    	Playlist result = null;
    	
        playlistTask = new Playlist.PlaylistLoader();
        
        if (playlistTask != null) {
        	try {
	            // The time is taken before opening, so the time spent reading the file does not
	            // count toward the playlist's age.
	            long now = System.currentTimeMillis();

		        playlistTask.open(this, filename);

		        // Only read the playlist if opening it was neither cancelled nor failed:
	        	if(!playlistTask.isCancelled() && !playlistTask.hasFailed()) {
            		long age = now - playlistTask.timestamp;
            		
            		// Example: with now = 10,000 and timestamp = 4,000 the age is 6,000, so a max
            		// age of 5,000 gives STALE, 8,000 gives FRESH and 0 gives FRESH; a negative
            		// age, from a timestamp later than now, is stale unless the check is off.
            		if( (maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
	            		result = playlistTask.toPlaylist(this);
		            	                    		
	                	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(result);
            		} else {
            			// The playlist is stale.
            			result = null;
            			
            			setStatus(PlaylistStatus.STALE);
            		}
	        	}
        	} catch(FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch(IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return result;
    }

    /**
     * Reads the status the service last committed, falling back to UNKNOWN before anything has
     * been stored; valueOf works because putStatus stores the enum's name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
    		MODE_PRIVATE);
    	
    	// If the status is found in the shared preferences, then it is returned;
    	// otherwise, UNKNOWN is returned.
    	if(prefs != null && prefs.contains(STATUS_KEY)) {
    		result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
    			PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
    }

    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
	}

    /**
     * Each call ends in exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with status
     * ERROR_SAVING when the playlist or filename is missing or empty, or when the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		// If we have something to write and a place to write it to, then
		// go ahead.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistTask = new Playlist.PlaylistLoader(playlist);
		
			if(playlistTask != null) {
		        try {
			        playlistTask.save(this, filename);
			        saved = true;
					// The status is set before the broadcast, so a receiver that calls getStatus
					// already sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
		        } catch (IOException ioe) {
		        	ioe.printStackTrace();
		        }
			} // End if obtained object to save playlist.
		} // End if playlist != null, filename != null, filename != "".

		if(!saved) {
   			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    /**
     * Updates the field and commits the same value to preferences synchronously, so the static
     * queries agree with it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
    	if(prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	
	    	if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
	    	}
    	}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if(filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = (getStatus(context) == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean result = (status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean result = (status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING);
		
		return result;
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// The broadcast helpers depend on this manager, and the framework calls onCreate before
    	// any onHandleIntent.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread, possibly while onHandleIntent is still working, so it only marks
     * the loader's state and cancels the expander; the worker notices through the checks in
     * onHandleIntent.
     */
    @Override
    public void onDestroy() {
    	// We can cancel playlist loading operations, but not playlist saving
    	// operations.
    	if(status != PlaylistStatus.SAVING && playlistTask != null && 
    			(playlistTask.isLoading() || playlistTask.isSaving())) {
	    	playlistTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if(expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
    	
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
        	String filename;
        	long maxAgeMillisecs;
        	Playlist playlist;

        	setStatus(PlaylistStatus.LOADING);
        	
			filename = intent.getStringExtra(EXTRA_FILENAME);
            // A load intent built without this extra therefore rejects playlists older than 24
            // hours.
            maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            	86400000L);

            // LOADING is already stored at this point, so a missing filename overwrites it with
            // ERROR_LOADING before returning.
            if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
                return;
            }
            
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            
            // Report a cancellation that happened while loading:
            if(cancelled || (playlistTask != null && playlistTask.isCancelled()) ||
            		(expander != null && expander.isCancelled())) {
    			// Even when loadPlaylist returned a playlist, it is discarded here and
    			// sharedPlaylist is left unchanged.
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
           		broadcastError(filename, null);
                return;
            }

            // Now notify listeners of the results, via 
            // broadcasting an intent through the local broadcast bus.
            if(playlist != null) {
		        // Tell listeners that a new playlist is ready.
		        if(playlist != null) {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // sharedPlaylist is replaced before the broadcast, so receivers that call
			        // getSharedPlaylist get this playlist.
			        sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        		broadcastManager.sendBroadcast(broadcastIntent);
		        }
            } else {
            	// Just report the error or that no playlist was found.
    	        Intent broadcastIntent = new Intent();
    	        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        // The status tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING, or
    	        // LOADING when the open was cancelled or failed without an exception.
    	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	        broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
        	Playlist playlist;
        	Playlist expandedPlaylist = null;
        	String createdPlaylistId = null;
        	int trackFilesResourceId;
        	int trackTitlesResourceId;
        	int trackDescriptionsResourceId;
        	int trackTypesResourceId;
        	String filename;
        	boolean saveAfterExpanding = false;

        	setStatus(PlaylistStatus.EXPANDING);

        	// Expansion always starts from the static shared playlist, not from the intent, so a
        	// load or setSharedPlaylist must supply one first.
        	playlist = getSharedPlaylist();
        	
        	if(playlist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	
        	createdPlaylistId = playlist.id;
        	
			// Each resource id is 0 when its extra is absent.
			trackFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			trackTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			trackDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null filename also passes this test; savePlaylist then reports ERROR_SAVING.
			if(!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

        	// A cancel that arrives before the expander is built stops here and reports the
        	// original playlist's id.
        	if(cancelled) {
           		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
           		broadcastError(null, playlist.id);
           		return;
            } else if(playlist != null) {
    			Resources resources = getResources();
        		
    			if(resources != null) {
			    	// The expander is stored in the field before its tracks are added, so a cancel
			    	// from onStartCommand or onDestroy can reach it while addTracks runs.
			    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	
			    	if(expander != null) {
				    	String[] trackFiles = resources.getStringArray(trackFilesResourceId);
				    	String[] trackTitles = resources.getStringArray(trackTitlesResourceId);
				    	String[] trackDescriptions = resources.getStringArray(trackDescriptionsResourceId);
				    	String[] trackTypes = resources.getStringArray(trackTypesResourceId);
	
				    	// Fields not passed to the constructor are copied from the source
				    	// playlist, so the expanded playlist keeps the same description, category,
				    	// author and extras.
				    	expander.description = playlist.description;
	
				    	expander.category = playlist.category;
				    	expander.author = playlist.author;
				    	expander.extras = playlist.extras;
	
				    	expandedPlaylist = expander.addTracks(trackFiles, trackTitles, 
				    		trackDescriptions, trackTypes).build();
			    	}
    			}
	 	    } // End if(playlist != null).
	    	
	    	// Checked after build, so a cancel during addTracks discards the result even when one
	    	// was built.
	    	if(expander != null && expander.isCancelled()) {
           		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
           		broadcastError(null, createdPlaylistId);
	    		return;
	    	} else if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first; sharedPlaylist is then replaced, so a later
				// ACTION_SAVE writes the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
                // Tell listeners that the expanded playlist is ready.
                if(expandedPlaylist != null) {
       		        Intent broadcastIntent = new Intent();
    		        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		        sharedPlaylist = expandedPlaylist;
            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    		        broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs on the same worker thread after the EXPANDED broadcast, so
                // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                if(saveAfterExpanding) {
                	savePlaylist(expandedPlaylist, filename);
                }
	    	} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, createdPlaylistId);
	    	}
        } else if(ACTION_SAVE.equals(action)) {
        	String filename;

        	setStatus(PlaylistStatus.SAVING);
        	
			filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever sharedPlaylist holds when this intent is handled, which an earlier
			// queued load or expansion may have replaced.
			savePlaylist(sharedPlaylist, filename);
        } else if(ACTION_CANCEL.equals(action)) {
   			// Cancelling is handled in onStartCommand().
 		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running on the worker thread; the intent is still passed to super, and in
		// onHandleIntent it does nothing.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
   			if(playlistTask != null) {
   		    	playlistTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
   			}
   			if(expander != null) {
	        	expander.cancel();
	    	}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
