/*
 * Prints a screen's action-bar title, its visible list rows and its now-playing bar to standard
 * output for inspection, asserting nothing. The screen class is chosen by the screen system
 * property, and the tap property optionally clicks one row before printing.
 */
package com.selreria.gururandhawa;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the screen named by -Dscreen as the launcher does, taps the row given by
 * -Dtap if any, and prints what the screen shows (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
	@Test
	public void show() throws Exception {
		ScreenHost host = new ScreenHost();
		// The name is resolved in this class's package; if the property is absent the name ends in
		// "null" and Class.forName throws, and asSubclass throws if the class is not an Activity.
		Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + System.getProperty("screen")).asSubclass(Activity.class);
		Activity screen = host.start(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		RecyclerView rows = ScreenHost.rows(screen);
		if (!System.getProperty("tap", "").isEmpty()) {
			// The tap index is zero-based, while the printed numbers start at 1, so tap=0 clicks
			// the row printed as "1.".
			rows.getChildAt(Integer.parseInt(System.getProperty("tap"))).performClick();
			host.settle();
			// The rows are looked up again after settling, so the printout shows the screen as it
			// is after the tap.
			rows = ScreenHost.rows(screen);
		}
		System.out.println("== " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println(" " + (i + 1) + ". " + text(rows.getChildAt(i), R.id.row_title) + " | " + text(rows.getChildAt(i), R.id.row_description) + " " + text(rows.getChildAt(i), R.id.row_status));
		}
		System.out.println("Now: " + text(screen.getWindow().getDecorView(), R.id.track_title) + "  " + text(screen.getWindow().getDecorView(), R.id.time_current)
			+ " / " + text(screen.getWindow().getDecorView(), R.id.time_total) + "  [" + (screen.findViewById(R.id.pause).isShown() ? "Pause" : "Play") + "]");
	}

	/**
	 * Throws if the view has no child with this id or that child is not a TextView.
	 */
	private static String text(android.view.View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
