/*
 * Exercises the launcher screen Html111218 under Robolectric. setUp starts whatever activity the
 * manifest's MAIN/LAUNCHER intent resolves to, then takes its WebView and the WebViewClient the
 * screen installed on it. Each test calls that client or the activity directly and reads back what
 * the shadows recorded: URL loads, started intents, toasts and dialogs. The static helpers launch,
 * menuItem, checkLinkKinds, checkRefresh and checkRetryDialog are also called from Html113317Test,
 * so their expectations must hold for both screens.
 */
package com.bramelio.lagump3letralirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html111218Test {
	/**
	 * Asset URL the WebView must load when no page is requested, or when a requested page is
	 * refused.
	 */
	static final String START_PAGE = "file:///android_asset/Html111218/index.html";

	private Html111218 activity;
	private WebView webView;
	private WebViewClient client;

	/** The launcher as the host starts it: resolved from the manifest's MAIN/LAUNCHER intent. */
	static Activity launch() throws ClassNotFoundException {
		// Limiting the query to this package keeps it to the app's own activities; the first match
		// is taken.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo.name;
		// setup() takes the activity through create, start and resume, and the activity receives
		// the launch intent itself, so it sees the same action and category the host would send.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
		// Idling the main looper runs any tasks posted during startup, so callers see the settled
		// state.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Walks the toolbar menu in order and returns the first item whose title equals the given text
	 * exactly, or null when none does.
	 */
	static MenuItem menuItem(Activity activity, CharSequence title) {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	@Before
	public void setUp() throws Exception {
		// The cast throws ClassCastException if the manifest's launcher is any other activity, so
		// every test here also checks the launcher declaration.
		activity = (Html111218) launch();
		webView = activity.findViewById(R.id.webView1);
		// The client is read from the shadow so that tests can call its callbacks directly instead
		// of loading real pages.
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void launcherShowsTheStartPage() throws Exception {
		assertEquals("Home", activity.getTitle().toString());
		assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
		assertNotNull(activity.getAssets().open("Html111218/index.html"));
		// The launcher is the first screen: no Up.
		assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void linkKindsStartTheirIntentOrToastWhenNoAppTakesThem() {
		checkLinkKinds(activity, webView, client);
	}

	/**
	 * Each row holds the link a page follows, the expected intent action, the expected intent
	 * data, and the toast text expected when no app can take the intent. The tel row shows the
	 * dash being dropped: tel:555-0100 becomes tel:5550100.
	 */
	static void checkLinkKinds(Activity activity, WebView webView, WebViewClient client) {
		String[][] links = {
				{"tel:555-0100", Intent.ACTION_DIAL, "tel:5550100", "No phone dialer is available"},
				{"sms:5550100", Intent.ACTION_SENDTO, "sms:5550100", "No app found to open this link"},
				{"smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100", "No app found to open this link"},
				{"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com", "No email app is set up"},
				{"geo:48.85,2.35", Intent.ACTION_VIEW, "geo:48.85,2.35", "No app found to open this map location"},
				{"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app store found to open this link"},
				{"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open this link"},
		};
		for (String[] link : links) {
			// A true return means the client handled the link itself instead of letting the
			// WebView load it.
			assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[0], link[1], started.getAction());
			assertEquals(link[0], link[2], started.getDataString());
		}
		// From here Robolectric makes startActivity throw ActivityNotFoundException for intents
		// that nothing resolves, so the same links now reach the client's fallback and must show a
		// toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String[] link : links) {
			// Resetting stops a toast left over from an earlier row from satisfying this row's
			// check.
			ShadowToast.reset();
			assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
			assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void appLinkOpensTheNamedScreenAndItsPage() {
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Html111218/index.html"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Html111218.class.getName(), started.getComponent().getClassName());
		assertEquals("/index.html", started.getStringExtra("com.bramelio.lagump3letralirik.NAVIGATION_PAGE"));

		// The started intent is fed back into a new activity to check the receiving side:
		// /index.html resolves to the start page.
		Html111218 opened = Robolectric.buildActivity(Html111218.class, started).setup().get();
		assertEquals(START_PAGE, shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());

		// A page leaving the screen's folder is refused; the start page loads instead.
		started.putExtra("com.bramelio.lagump3letralirik.NAVIGATION_PAGE", "/x/../../secret.html");
		opened = Robolectric.buildActivity(Html111218.class, started).setup().get();
		assertEquals(START_PAGE, shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());

		// An unknown screen name starts no activity and reports the name in a toast.
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Unable to open NoSuchScreen", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webLinksLoadInTheViewAndBlankReplaysTheLastLink() {
		// A false return for an ordinary https link lets the WebView load it itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));
		// about:blank is intercepted and replaced by the last link seen, so here the https page is
		// loaded again.
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());

		client.shouldOverrideUrlLoading(webView, "tel:5550100");
		// Draining the first dial intent leaves only the one that about:blank replays for the next
		// read.
		shadowOf(activity).getNextStartedActivity();
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void refreshShowsProgressWhileLoadingAndReloadsTheCurrentPage() {
		checkRefresh(activity, webView, client);
	}

	static void checkRefresh(Activity activity, WebView webView, WebViewClient client) {
		// The Refresh item's action view is expanded between onPageStarted and onPageFinished and
		// collapsed afterwards.
		MenuItem refresh = menuItem(activity, "Refresh");
		client.onPageStarted(webView, "https://example.com/", null);
		assertTrue(refresh.isActionViewExpanded());
		client.onPageFinished(webView, "https://example.com/");
		assertFalse(refresh.isActionViewExpanded());

		webView.loadUrl("https://example.com/other");
		assertTrue(activity.onOptionsItemSelected(refresh));
		assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void failedPageLoadShowsRetryDialog() {
		checkRetryDialog(webView, client);
	}

	static void checkRetryDialog(WebView webView, WebViewClient client) {
		// The failing URL is an image, not the started page, so no dialog may appear.
		client.onPageStarted(webView, "https://example.com/", null);
		client.onReceivedError(webView, -2, "offline", "https://example.com/image.png");
		assertNull(ShadowDialog.getLatestDialog());

		// A failure of the page itself blanks the view with about:blank and shows a dialog whose
		// positive button loads the failed URL again.
		client.onReceivedError(webView, -2, "offline", "https://example.com/");
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog delivers button clicks through a handler message, so the looper must run
		// before the reload can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backWalksThePageHistoryWhileThereIsOne() {
		// Back walks the WebView history and keeps the activity open only while canGoBack is true;
		// once it is false, the goBack count stays at one.
		shadowOf(webView).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(webView).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		// A page whose renderer died has no view left to walk back in.
		client.onRenderProcessGone(webView, null);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void downloadIsOfferedToAViewerApp() {
		// The download listener's URL and MIME type must reach an ACTION_VIEW intent, so that an
		// installed viewer app can open the file.
		shadowOf(webView).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "agent", "attachment", "application/pdf", 10);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/a.pdf", started.getDataString());
		assertEquals("application/pdf", started.getType());
	}
}
