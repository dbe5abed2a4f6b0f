package com.bramelio.lagump3letralirik;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the content view hook, the Toolbar as action bar, Up to the first parent
 * screen, and an options menu entry for each other screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private static final String NAVIGATION_STYLE = "material";
	private static final int SCREENS_GROUP = 1000;

	/**
	 * Tells whether a screen can go Up: the navigation style must be this app's and the first
	 * parent must be another screen.
	 */
	public static class ActivityHelper {
		public ActivityHelper() {
		}

		public boolean isReachable(Activity activity, String style) {
			return NAVIGATION_STYLE.equals(style) && activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).getParentClass() != null;
		}
	}

	protected abstract void setContentView();

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Ads are not part of this build; screens that load ads late do it here. */
	public void onDelayedAdLoad() {
	}

	/** Colours the Toolbar; -1 keeps the theme's colour. */
	protected void onToolbarSwatchReady(int swatchColor, int secondColor) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && swatchColor != -1) {
			toolbar.setBackgroundColor(swatchColor);
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		onDelayedAdLoad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	/** Adds an entry for each other screen, labelled with its title. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		PackageManager packageManager = getPackageManager();
		for (String className : getParentClassNamesArray()) {
			Class<?> screen = findScreen(className);
			if (screen == null || screen == getClass()) {
				continue;
			}
			try {
				CharSequence title = packageManager.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(packageManager);
				menu.add(SCREENS_GROUP, Menu.NONE, Menu.NONE, title).setIntent(new Intent(this, screen));
			} catch (PackageManager.NameNotFoundException e) {
				// not declared in the manifest: not reachable
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = new Intent(this, getParentClass());
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(up);
			finish();
			return true;
		}
		if (item.getGroupId() == SCREENS_GROUP && item.getIntent() != null) {
			startActivity(item.getIntent());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first existing screen of getParentClassNamesArray(), or null when that is this one. */
	Class<?> getParentClass() {
		for (String className : getParentClassNamesArray()) {
			Class<?> screen = findScreen(className);
			if (screen != null) {
				return screen == getClass() ? null : screen;
			}
		}
		return null;
	}

	private static Class<?> findScreen(String className) {
		try {
			Class<?> screen = Class.forName(className);
			return AndromoActivity.class.isAssignableFrom(screen) ? screen : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
