package com.bramelio.lagump3letralirik;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Prepares the links the web screens hand to other apps.
 */
public final class IntentBuilder {
	private IntentBuilder() {
	}

	/** The link as it is handed on; the tag names the kind of handover and changes nothing. */
	public static Uri prepare(Uri uri, int tag) {
		return uri;
	}

	/** An intent: link becomes the data link it carries; other links stay as they are. */
	public static Uri toExternalUri(Uri uri) throws URISyntaxException {
		if (!"intent".equals(uri.getScheme())) {
			return uri;
		}
		Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		return intent.getData() != null ? intent.getData() : uri;
	}
}
