package com.bramelio.lagump3letralirik;

import android.widget.Toast;

final class Audio447173$19
  implements Runnable
{
  final Audio447173 this$0;

  Audio447173$19(Audio447173 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
