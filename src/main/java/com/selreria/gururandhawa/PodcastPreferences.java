/*
 * Reads the player type stored under PlayerType in the default shared preferences, with STREAM
 * when none is stored.
 */
package com.selreria.gururandhawa;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public class PodcastPreferences {
	/**
	 * valueOf throws IllegalArgumentException when the stored name matches no PlayerType constant.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("PlayerType", PlayerType.STREAM.name()));
	}
}
