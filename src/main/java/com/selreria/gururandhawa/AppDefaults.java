package com.selreria.gururandhawa;

import android.content.Context;

/**
 * The app's own name, for texts that name it.
 */
public class AppDefaults {
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appNameResId) {
		return context.getString(appNameResId);
	}
}
