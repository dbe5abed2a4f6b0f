/*
 * Runs a soundboard audio service on top of AudioService, supplying its action strings, focus gain
 * and stream type, and routing each start intent to a playback method by its action. Audio focus
 * is requested and abandoned through focusListener, using a cached AudioFocusRequest on API 26+
 * and a compat call below that, with focusState tracked to skip redundant calls. A receiver for
 * the noisy-audio broadcast is registered in onCreate and unregistered in onDestroy, and turns
 * that event into a pause command. Once the player is prepared, the state becomes Playing, the
 * notification is updated and playback starts.
 */
package com.bramelio.lagump3letralirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	// The service actions
	
	@Override
	public final String getPlayAction() { return "com.bramelio.lagump3letralirik.soundboard.action.PLAY"; };
	@Override
	public final String getPauseAction() { return "com.bramelio.lagump3letralirik.soundboard.action.PAUSE"; };
	@Override
	public final String getStopAction() { return "com.bramelio.lagump3letralirik.soundboard.action.STOP"; };
	@Override
	public final String getSkipAction() { return "com.bramelio.lagump3letralirik.soundboard.action.SKIP"; };
	@Override
	public final String getRewindAction() { return "com.bramelio.lagump3letralirik.soundboard.action.REWIND"; };
	
	/**
	 * Used as the gain type both in the API 26+ request builder and in the compat request.
	 */
	@Override
	final int getFocusGainType() { return 1; }
	
	@Override
	final int getStreamType() { return 2; }

	// PLAYBACK
	
	@Override
	final void play(Intent intent) {
		// This applies only when already Playing and an ad manager exists that allows SEEK_TO;
		// otherwise super.play runs with the position unchanged, so a repeated play restarts the
		// sound.
		if (playbackState == PlaybackState.Playing && adManager != null && adManager.canPerform(PlayerController.Command.SEEK_TO)) {
			// Note that we seek to beggining instead of continuing playback
			adManager.seekTo(0);
		}
		super.play(intent);
	}
	
	/**
	 * These playback hooks and setTitle and prepareSource have empty bodies, so they do no work in
	 * this service.
	 */
	@Override
	protected final void onPlaybackPaused() {
	}
	
	@Override
	protected final void onPlaybackStopped() {
	}
	
	@Override
	protected final void onPlaybackError() {
	}
	
	@Override
	protected final void onPlaybackComplete() {
	}
	
	@Override
	protected final void setTitle(String title) {
	}
	
	@Override
	protected final void prepareSource(String path, long offset) {
	}
	
	// AUDIO FOCUS
	
    // Only built and used on API 26+
    protected AudioFocusRequest audioFocusRequest = null;
    
    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // The request is built once and reused, because abandoning focus on API 26+ must pass the
        // same request object that was used to gain it.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(getFocusGainType())
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            // Note: This object is lazy instantiated
        }
        return audioFocusRequest;
    }
    
    @Override
	final void requestAudioFocus() {
    	// ask for audio focus
        if (Build.VERSION.SDK_INT >= 26) {
            // The state changes only when the listener reports success; with no listener, or when
            // already focused, nothing is requested.
            if(focusState != FocusState.Focused && focusListener != null
        			&& focusListener.requestFocus(buildAudioFocusRequest())) {
        		focusState = FocusState.Focused;
        	}        		
        } else {
            if(focusState != FocusState.Focused && focusListener != null
        			&& focusListener.requestFocusCompat(getFocusGainType())) {
     			focusState = FocusState.Focused;
        	}        		
        }
	}
	
	@Override
	final void abandonAudioFocus() {
		 if (Build.VERSION.SDK_INT >= 26) {
         	// Abandoning happens only while focused, and focusState returns to NoFocus only if the
         	// listener reports success.
         	if (focusState == FocusState.Focused && focusListener != null
         			&& focusListener.abandonFocus(buildAudioFocusRequest())) {
         		focusState = FocusState.NoFocus;
         	}
         } else {
         	if (focusState == FocusState.Focused && focusListener != null
         			&& focusListener.abandonFocusCompat()) {
         		focusState = FocusState.NoFocus;
         	}
         }
	}
	
	// BINDING
	
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }
	
    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged)
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pause intent is handled by calling onStartCommand directly, which dispatches on
            // the action alone, so it reaches pause(true) in this instance.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            	Intent bintent = new Intent(getPauseAction(), null, context, AudioService.class);
            	bintent.putExtra("com.bramelio.lagump3letralirik.extra.IGNORE_PAUSE_IF_STOPPED", true);
            	onStartCommand(bintent, 0, 0);
            }
        }
    };
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    try {
		    // Registered on the application context so the matching unregister in onDestroy uses
		    // the same context; a failure is swallowed so creation still completes.
		    getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	    } catch(Exception e) {
	    }
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
	        // Swallowed so that a receiver that was never registered does not break destruction.
	        getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch(Exception e) {
        }
    }
    
	// PLAYBACK
	
	@Override
	public void onPrepared(MediaPlayer mp) {
    	// The state is set to Playing before the notification text is built and the player starts.
    	setPlaybackState(PlaybackState.Playing);
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			// Each constant is on the left of equals, so a null action matches nothing and falls
			// through.
			if (getPlayAction().equals(action)) {
	    		play(intent);
	    	} else if (getPauseAction().equals(action)) {
	    		pause(true);
	    	} else if (getSkipAction().equals(action)) {
	    		skip();
	    	} else if (getStopAction().equals(action)) {
	    		stop();
	    	} else if (getRewindAction().equals(action)) {
	    		rewind();
	    	} else if ("com.bramelio.lagump3letralirik.soundboard.action.URL".equals(action)) {
	    		playUrl(intent);
	    	} else if ("com.bramelio.lagump3letralirik.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
	    		pauseIfPlaying();
	    	} else if ("com.bramelio.lagump3letralirik.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
	    		playIfPaused(intent);
	    	}
		}
		// The system will not recreate this service after killing it unless start intents are
		// still pending.
		return START_NOT_STICKY;
	}
	
}
