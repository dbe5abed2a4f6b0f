/*
 * When run, removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.bramelio.lagump3letralirik;

import android.widget.Toast;

final class Audio454406TrackInfoDismiss implements Runnable {
   final Audio454406 owner;

   Audio454406TrackInfoDismiss(final Audio454406 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
