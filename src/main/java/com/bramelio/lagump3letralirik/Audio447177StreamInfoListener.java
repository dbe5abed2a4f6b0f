/*
 * Callback for a track-info load that passes loaded details to the owner's showTrackInfoDialog
 * with the stored item; on failure it keeps the returned HTML on the owner only for codes -3 and
 * -1.
 */
package com.bramelio.lagump3letralirik;

final class Audio447177StreamInfoListener implements TrackInfoLoader.LoadCallback {
	final Audio447177 owner;
	final AudioItem item;
	Audio447177StreamInfoListener(final Audio447177 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(final TrackInfo pl) { 
	owner.showTrackInfoDialog(item, pl); 
	}
	@Override
	public final void onLoadFailed(final String html, final int code) { 
	if (code == -3 || code == -1) { 
		owner.lastBadHtml = html; 
	} 
	}
}
