/*
 * Passes loaded track info to the owner's dialog; on failure, only statuses -3 and -1 keep the
 * response in lastBadHtml, and other failures are ignored.
 */
package com.bramelio.lagump3letralirik;

final class TrackInfoCallback implements TrackInfoLoader.LoadCallback {
	final Audio447137 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio447137 parent,
	                  final AudioItem audioItem) {
		owner = parent;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onLoadFailed(final String response, final int status) {
		if ((-3 == status) || (-1 == status)) {
			owner.lastBadHtml = response;
		}
	}
}
