/*
 * Passes loaded track info for one item to the activity, and on a failed load stores the bad
 * response only for error codes -3 and -1.
 */
package com.bramelio.lagump3letralirik;

final class TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {
	
	final Audio447181 activity;
	final AudioItem item;
	
	TrackInfoLoadCallback(final Audio447181 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Pairs the item given at construction with the loaded result.
		activity.showTrackInfo(item, trackInfo);
	}
	
	/**
	 * <p>Keeps the response that failed with error code -3 or -1.
	 */
	@Override
    public final void onLoadFailed(final String badhtml, int errcode) {
        if ( errcode == -3 
                ||  errcode == -1 ) {
            activity.lastBadHtml = badhtml;
        }
    }

}
