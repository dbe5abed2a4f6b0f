/*
 * Closes dialog 3 and shows the unable_to_get_track_info text as a long toast; no track info field
 * is changed.
 */
package com.bramelio.lagump3letralirik;

import android.widget.Toast;

final class Audio447173TrackInfoDismiss
  implements Runnable
{
  final Audio447173 activity;

  Audio447173TrackInfoDismiss(Audio447173 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
