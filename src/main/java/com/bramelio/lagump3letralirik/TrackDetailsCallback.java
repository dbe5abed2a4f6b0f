package com.bramelio.lagump3letralirik;

final class TrackDetailsCallback implements TrackInfoListener {
	
	final Audio447181 activity;
	final AudioItem item;
	
	TrackDetailsCallback(final Audio447181 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * <p>Callback for loading track details; shows the track info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackDetails trackDetails) {
		// dismiss the track info progress dialog
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null trackDetails still shows the dialog, with artist, album and year blanked so the
		// previous track's values do not remain.
		if ( trackDetails != null ) {
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, since track details supply no value for it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
	
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		// show the track info dialog
		activity.showDialog(2);
	}

}
