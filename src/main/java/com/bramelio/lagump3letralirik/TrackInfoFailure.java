/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.bramelio.lagump3letralirik;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Audio447137 owner;

	TrackInfoFailure(final Audio447137 parent) {
		owner = parent;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
