package com.bramelio.lagump3letralirik;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources a theme gives, for tinting the player controls.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource a reference attribute points to, 0 when the theme does not set it. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, false)) {
			return 0;
		}
		// An unresolved reference holds the resource id in data.
		return value.resourceId != 0 ? value.resourceId : value.data;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, used for active controls. */
	public static int getControlColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or the active colour at half opacity. */
	public static int getInactiveColor(Context themed, int activeColor) {
		int secondary = getAttrColor(themed, android.R.attr.textColorSecondary);
		return secondary != 0 ? secondary : (activeColor & 0x00FFFFFF) | 0x80000000;
	}

	/** The colour an attribute names: a colour value or a colour (state list) resource. */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.resourceId != 0) {
			return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
		}
		return value.data;
	}
}
