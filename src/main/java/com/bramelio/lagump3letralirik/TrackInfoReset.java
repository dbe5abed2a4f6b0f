/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking artist, album, year and shoutcast.
 */
package com.bramelio.lagump3letralirik;

final class TrackInfoReset implements Runnable {
	final Audio447137 owner;
	final AudioItem item;

	TrackInfoReset(final Audio447137 parent,
	               final AudioItem audioItem) {
		owner = parent;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled, unlike TrackInfoReadyListener.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
