package com.bramelio.lagump3letralirik;

import android.widget.Toast;

final class Audio447169TrackInfoDismiss implements Runnable {
   final Audio447169 activity;

   Audio447169TrackInfoDismiss(Audio447169 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      // The loading state is not reset on this path.
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
