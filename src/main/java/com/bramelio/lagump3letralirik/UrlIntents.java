package com.bramelio.lagump3letralirik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the links the web screens hand on.
 */
public final class UrlIntents {
	static final String EXTRA_NAVIGATION_PAGE = "com.bramelio.lagump3letralirik.NAVIGATION_PAGE";

	private UrlIntents() {
	}

	/** Opens the url in the app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** sms: and smsto: links compose a message; other links are viewed. */
	public static Intent createIntent(Uri uri, String scheme) {
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens the screen an app link names: andromo://ScreenName/page.html starts ScreenName with
	 * /page.html as its navigation page. False when no such screen exists.
	 */
	public static boolean openAppLink(Activity activity, Uri uri) {
		String screen = uri.getHost();
		if (screen == null || screen.isEmpty()) {
			return false;
		}
		Class<?> screenClass;
		try {
			screenClass = Class.forName(activity.getPackageName() + "." + screen);
		} catch (ClassNotFoundException e) {
			return false;
		}
		if (!AndromoActivity.class.isAssignableFrom(screenClass)) {
			return false;
		}
		Intent intent = new Intent(activity, screenClass);
		String page = uri.getPath();
		if (page != null && page.length() > 1) {
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		}
		activity.startActivity(intent);
		return true;
	}
}
