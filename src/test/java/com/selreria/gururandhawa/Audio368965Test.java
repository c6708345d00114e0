package com.selreria.gururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio368965, started as the launcher starts it, used through its views. */
@RunWith(RobolectricTestRunner.class)
public class Audio368965Test {
	private final ScreenHost host = new ScreenHost();

	private static String text(Audio368965 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsTitleAndRows() {
		Audio368965 screen = host.start(Audio368965.class, new Intent()).get();
		assertEquals("Audio 368965", screen.getSupportActionBar().getTitle());
		RecyclerView rows = ScreenHost.rows(screen);
		assertEquals(3, rows.getChildCount());
		assertEquals("Tone 2", ((TextView) rows.getChildAt(1).findViewById(R.id.row_title)).getText());
	}

	@Test
	public void aTappedRowPlays() {
		Audio368965 screen = host.start(Audio368965.class, new Intent()).get();
		ScreenHost.rows(screen).getChildAt(1).performClick();
		host.settle();
		assertEquals("Tone 2", text(screen, R.id.track_title));
		assertEquals("0:02", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(host.service(AudioService.class).get().isPlaying());
		assertNotNull(shadowOf(host.service(AudioService.class).get()).getLastForegroundNotification());
	}
}
