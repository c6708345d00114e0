package com.selreria.gururandhawa;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public class ThemeUtils {
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}

	/** 0 when the theme does not set the attribute to a resource. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int style) {
		return new ContextThemeWrapper(context, style);
	}

	/** The theme's primary text colour, which icons and text on its background use. */
	public static int getForegroundColor(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
		return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId).getDefaultColor() : value.data;
	}

	/** The active colour at half its opacity, which reads dimmer on a light or a dark theme. */
	public static int getInactiveColor(Context context, int activeColor) {
		return (activeColor & 0x00FFFFFF) | ((activeColor >>> 25) << 24);
	}
}
