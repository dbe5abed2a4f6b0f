package com.bramelio.lagump3letralirik;

import android.widget.Toast;

final class Audio447128TrackInfoDismiss implements Runnable {
    final Audio447128 owner;

    Audio447128TrackInfoDismiss(Audio447128 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first so the toast is not hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
