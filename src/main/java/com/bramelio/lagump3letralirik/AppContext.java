package com.bramelio.lagump3letralirik;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the helpers that are called without one
 * (NetworkState, AudioCacheMap).
 */
public class AppContext extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	static Context get() {
		return context;
	}
}
