/*
 * Removes dialog 3, then shows a long toast saying the track info could not be fetched.
 */
package com.bramelio.lagump3letralirik;

import android.widget.Toast;

/**
 * A Runnable to show a track info error.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio447114 audio;

	TrackInfoErrorRunnable(Audio447114 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
	}
}
