package com.bramelio.lagump3letralirik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, as the cache and the screens ask it.
 */
public final class NetworkState {
	private NetworkState() {
	}

	/** True when a network is up. */
	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when downloads may run now: a network is up and it is not metered. */
	public static boolean isDownloadAllowed() {
		ConnectivityManager manager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		return isConnected() && !manager.isActiveNetworkMetered();
	}
}
