package com.bramelio.lagump3letralirik;

/**
 * Passes a probed track on to the activity and keeps the error message
 * for the statuses -3 and -1.
 */
final class TrackInfoResultListener implements
		TrackInfoLoader.LoadCallback {
	private AudioItem item;
	Audio447114 audio;

	TrackInfoResultListener(Audio447114 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackLoadInfo) {
		audio.showTrackInfo(item, trackLoadInfo);
	}

	@Override
	public void onLoadFailed(String errorMessage, int status) {
		// Any other status is ignored, and the previous message stays in place.
		if(status == -3 || status == -1) {
			audio.lastBadHtml = errorMessage;
		}
	}

}
