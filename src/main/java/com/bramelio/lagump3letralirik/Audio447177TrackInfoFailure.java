/*
 * Fallback runnable for one item: clears the track info, fills only title and description,
 * refreshes the views and shows dialog 2.
 */
package com.bramelio.lagump3letralirik;

final class Audio447177TrackInfoFailure implements Runnable {
	final Audio447177 owner;
	final AudioItem item;
	Audio447177TrackInfoFailure(final Audio447177 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() { 
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// prepareTrackInfoDialog runs here before any field is assigned.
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
