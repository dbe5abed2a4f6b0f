/*
 * Receives track details for one audio item, closes dialog 3, fills the owner's track-info fields
 * from the item and the details, then shows dialog 2.
 */
package com.bramelio.lagump3letralirik;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio447137 owner;
	final AudioItem item;

	TrackInfoReadyListener(final Audio447137 parent,
	                       final AudioItem audioItem) {
		owner = parent;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackDetails info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// Null details leave artist, album and year as empty strings; title and description still
		// come from the item.
		if (null != info) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
