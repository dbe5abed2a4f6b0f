package com.bramelio.lagump3letralirik;

import android.content.Context;

/**
 * The app's name, as share texts and screens show it.
 */
public final class AppNameResolver {
	private AppNameResolver() {
	}

	public static int getAppNameResId(Context context) {
		return R.string.app_name;
	}

	public static String getName(Context context, int resId) {
		return context.getString(resId);
	}
}
