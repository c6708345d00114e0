package com.selreria.gururandhawa;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: a screen sets its content in setContentView(), and the base
 * then sets up its toolbar as the action bar, with an up button when a parent screen is there.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Tells whether a screen's parent screen can be reached with the up button.
	 */
	public static class ParentChecker {
		/**
		 * True when one of the screen's parent classes is in the app. All of the app's screens
		 * share one theme, so the theme the parent is drawn in does not narrow it down.
		 */
		public boolean isReachable(Activity activity, String theme) {
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					if (Activity.class.isAssignableFrom(Class.forName(name))) return true;
				} catch (ClassNotFoundException e) {
					// not in this app
				}
			}
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			// The toolbar keeps its theme's colours: no swatch.
			onToolbarSwatchReady(-1, -1);
		}
		findViewById(android.R.id.content).post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) onDelayedAdLoad();
			}
		});
	}

	/** Sets the screen's content view. */
	protected void setContentView() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Finishes the screen's options menu; withBaseItems asks for the base's own items, of which
	 * this app has none.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called with the toolbar's background and icon colours, each -1 for none. */
	protected void onToolbarSwatchReady(int backgroundSwatch, int actionIconSwatch) {
	}

	/** Called once the screen is laid out, to load its ads. */
	public void onDelayedAdLoad() {
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}
}
