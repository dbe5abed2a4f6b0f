package com.bramelio.lagump3letralirik;

import android.widget.Toast;

/**
 * Only removes the progress dialog and shows a toast. The activity's track info fields are left
 * untouched.
 */
final class TrackInfoFailedRunnable implements Runnable {
	
	final Audio447181 activity;
	
	TrackInfoFailedRunnable(final Audio447181 activity) {
		this.activity = activity;
	}
	
	/**
	 * <p>Runnable for track info failed.
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// dismiss the track info progress dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			 .show();
	}

}
