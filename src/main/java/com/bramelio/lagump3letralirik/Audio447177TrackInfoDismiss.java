/*
 * Removes dialog 3, then shows the unable_to_get_track_info text as a long toast; track info
 * fields stay untouched.
 */
package com.bramelio.lagump3letralirik;

import android.widget.Toast;

final class Audio447177TrackInfoDismiss implements Runnable {
	final Audio447177 owner;
	Audio447177TrackInfoDismiss(final Audio447177 owner) { this.owner = owner; }
	@Override
	public final void run() { 
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
