package com.bramelio.lagump3letralirik;

/**
 * Shows the dialog using only the item's title and description. Artist, album, year and shoutcast
 * are blanked so no earlier track's values remain.
 */
final class Audio447181ShowTrackInfoRunnable implements Runnable {
	
	final Audio447181 activity;
	final AudioItem item;
	
	Audio447181ShowTrackInfoRunnable(final Audio447181 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * <p>Runnable for showing track info from playlist.
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// dismiss the track info progress dialog
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
	
		activity.showingTrackInfo = true;
		// show the track info dialog
		activity.showDialog(2);
	}

}
