package com.selreria.gururandhawa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this program: it shows no ads and leaves the
 * screens' ad layouts empty.
 */
public class AdManager {
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
