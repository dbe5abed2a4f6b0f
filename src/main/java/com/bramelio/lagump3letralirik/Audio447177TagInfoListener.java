/*
 * Callback that fills the owner's track-info fields from the item and the received tag details,
 * refreshes the views, then removes dialog 3 and shows dialog 2.
 */
package com.bramelio.lagump3letralirik;

final class Audio447177TagInfoListener implements TrackInfoListener {
	final Audio447177 owner;
	final AudioItem item;
	Audio447177TagInfoListener(final Audio447177 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackDetails ti) { 
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// Null details set artist, album and year to empty strings, so no values from a previous
		// track are shown.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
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
