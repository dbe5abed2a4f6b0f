package com.bramelio.lagump3letralirik;

import android.os.AsyncTask;

/**
 * A background fetch of track information whose result is handed over on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
