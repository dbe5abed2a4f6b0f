// Stand-in for the ad network's loader: it shows no ad and leaves the ad container hidden.
package com.bramelio.lagump3letralirik;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout container) {
		loadAd(activity, container, AdConfig.AdPosition.DEFAULT);
	}

	public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPosition position) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/** Ads would be fetched again here; there are none. */
	public static void refresh() {
	}
}
