/*
 * Prints what the launcher shows at startup instead of asserting anything. printTexts walks the
 * view tree depth first: hidden branches are skipped, a TextView with text prints that text, and a
 * WebView prints its last URL and, for an asset page, the text lines of that page. Any other
 * ViewGroup recurses into its children in order.
 */
package com.bramelio.lagump3letralirik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: under Robolectric, as the host does it, the launcher named by the manifest's
 * MAIN/LAUNCHER intent is created and resumed, and its title, visible texts and menu are printed.
 * Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo;
		Class<? extends Activity> launcher = Class.forName(info.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Launcher: " + info.name);
		System.out.println("Title: " + activity.getTitle());
		printTexts(activity.getWindow().getDecorView());
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
	}

	private static void printTexts(View view) {
		// isShown is false when this view or any ancestor is not visible, so whole hidden branches
		// are pruned here.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			System.out.println("Page: " + url);
			String asset = "file:///android_asset/";
			// Only asset URLs are read back; stripping the prefix gives the asset path, for
			// example Html111218/index.html.
			if (url != null && url.startsWith(asset)) {
				try (Scanner page = new Scanner(view.getContext().getAssets().open(url.substring(asset.length())), "UTF-8")) {
					// The \A delimiter makes next() return the whole stream. The regex then
					// removes the head section and every tag, and the text that is left is split
					// on line breaks.
					String text = page.useDelimiter("\\A").next().replaceAll("(?s)<head>.*</head>|<[^>]*>", "");
					for (String line : text.split("\n")) {
						if (!line.trim().isEmpty()) {
							System.out.println("Text: " + line.trim());
						}
					}
				} catch (IOException e) {
					// A missing asset is printed instead of thrown, so the walk goes on through
					// the rest of the tree.
					System.out.println("Page not found: " + e.getMessage());
				}
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
