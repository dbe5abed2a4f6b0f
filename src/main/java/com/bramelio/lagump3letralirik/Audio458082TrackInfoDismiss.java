/*
 * Closes dialog 3 and then shows the unable_to_get_track_info text as a long toast, leaving every
 * track info field as it was.
 */
package com.bramelio.lagump3letralirik;

import android.widget.Toast;

final class Audio458082TrackInfoDismiss implements Runnable {
    final Audio458082 outer;
    
    Audio458082TrackInfoDismiss(Audio458082 audio) {
        outer = audio;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
