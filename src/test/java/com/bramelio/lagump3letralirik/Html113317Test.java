/*
 * Tests the screen Html113317, reached the way a user reaches it: the launcher is started through
 * Html111218Test.launch, its Pages menu item is selected, and the intent that this starts is used
 * to build the activity. The shared link, refresh and retry checks from Html111218Test run against
 * this screen's WebView and client. The other tests cover Up navigation, the page extra, saved
 * state, the back key, downloads and the geolocation prompt.
 */
package com.bramelio.lagump3letralirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Html113317Test {
	private Html113317 activity;
	private WebView webView;
	private WebViewClient client;

	/** Opens the screen as a user does: from the launcher's options menu. */
	@Before
	public void setUp() throws Exception {
		Html111218 launcher = (Html111218) Html111218Test.launch();
		// The launcher must consume the Pages selection and start an intent; building from that
		// same intent ties the test to the real menu wiring.
		assertTrue(launcher.onOptionsItemSelected(Html111218Test.menuItem(launcher, "Pages")));
		Intent started = shadowOf(launcher).getNextStartedActivity();
		activity = Robolectric.buildActivity(Html113317.class, started).setup().get();
		webView = activity.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void reachedFromTheLauncherMenuWithItsStartPageAndUpBack() {
		assertEquals("Pages", activity.getTitle().toString());
		assertEquals("file:///android_asset/Html113317/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// android.R.id.home is the Up button: it must start the launcher with
		// FLAG_ACTIVITY_CLEAR_TOP and finish this screen, so Up returns to the launcher already in
		// the task instead of stacking a new one.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(Html111218.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void navigationPageExtraOpensThatPage() {
		Intent intent = new Intent(activity, Html113317.class).putExtra("com.bramelio.lagump3letralirik.NAVIGATION_PAGE", "/other.html");
		Html113317 opened = Robolectric.buildActivity(Html113317.class, intent).setup().get();
		assertEquals("file:///android_asset/Html113317/other.html", shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void savedStateRestoresThePageHistory() {
		// A separate controller is kept so saveInstanceState can be called on it; the history
		// entry pushed next is what the saved state must carry over.
		ActivityController<Html113317> controller = Robolectric.buildActivity(Html113317.class, new Intent(activity, Html113317.class)).setup();
		WebView view = controller.get().findViewById(R.id.webView1);
		shadowOf(view).pushEntryToHistory("https://example.com/visited");
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// setup(state) hands the bundle to the new activity on creation, so its view must reopen
		// the visited URL instead of the start page.
		Html113317 restored = Robolectric.buildActivity(Html113317.class, new Intent(activity, Html113317.class)).setup(state).get();
		WebView restoredView = restored.findViewById(R.id.webView1);
		assertEquals("https://example.com/visited", restoredView.getUrl());
		assertEquals("https://example.com/visited", shadowOf(restoredView).getLastLoadedUrl());
	}

	@Test
	public void linkKindsStartTheirIntentOrToastWhenNoAppTakesThem() {
		Html111218Test.checkLinkKinds(activity, webView, client);
	}

	@Test
	public void refreshShowsProgressWhileLoadingAndReloadsTheCurrentPage() {
		Html111218Test.checkRefresh(activity, webView, client);
	}

	@Test
	public void failedPageLoadShowsRetryDialog() {
		Html111218Test.checkRetryDialog(webView, client);
	}

	@Test
	public void appLinkOpensTheNamedScreenAndBackKeyWalksHistory() {
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Html111218"));
		assertEquals(Html111218.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(webView).setCanGoBack(true);
		// Action 0 in this KeyEvent constructor is ACTION_DOWN.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		// A page whose renderer died has no view left to walk back in.
		client.onRenderProcessGone(webView, null);
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void downloadIsOfferedToAViewerApp() {
		shadowOf(webView).getDownloadListener().onDownloadStart("https://example.com/a.mp3", "agent", "attachment", "audio/mpeg", 10);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://example.com/a.mp3", started.getDataString());
		assertEquals("audio/mpeg", started.getType());
	}

	@Test
	public void locationPromptIsRefusedWhileGeolocationIsOff() {
		// The one-slot array lets the anonymous callback report the decision; it stays null if the
		// prompt is never answered, which also fails the FALSE check.
		final Boolean[] allowed = new Boolean[1];
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				allowed[0] = allow;
			}
		});
		assertEquals(Boolean.FALSE, allowed[0]);
	}
}
