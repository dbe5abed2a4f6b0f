package com.bramelio.lagump3letralirik;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Tests and display forms of the links the web screens meet.
 */
public final class UrlUtils {
	/** Scheme of links that open a screen of this app. */
	static final String APP_LINK_SCHEME = "andromo";
	private static final List<String> INTERNAL_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");

	private UrlUtils() {
	}

	public static boolean isAppLink(Uri uri) {
		return APP_LINK_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	/** The link without its scheme, e.g. "example.com/page" for "https://example.com/page". */
	public static String getDisplayName(Uri uri) {
		String name = uri.getSchemeSpecificPart();
		if (name == null) {
			return uri.toString();
		}
		return name.startsWith("//") ? name.substring(2) : name;
	}

	/** Drops a leading "www." and a trailing "/". */
	public static String formatDisplayName(String name) {
		if (name.startsWith("www.")) {
			name = name.substring(4);
		}
		return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
	}

	/** The tel: link with only the characters a dialer takes: digits, +, *, #, comma and semicolon. */
	public static Uri toDialUri(Uri uri) {
		return Uri.fromParts(uri.getScheme(), uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""), null);
	}

	/** True for links the WebView loads itself. */
	public static boolean isInternalUrl(Uri uri) {
		String scheme = uri.getScheme();
		return scheme != null && INTERNAL_SCHEMES.contains(scheme.toLowerCase());
	}
}
