package com.bramelio.lagump3letralirik;

/**
 * Receives a file's tags on the main thread; null when it has none or they could not be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackDetails details);
}
