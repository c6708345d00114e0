/*
 * Tests that SetRingtoneService, started with the extras the screens send, broadcasts a success or
 * error action, inserts a media-store row and makes it the default sound for the requested type.
 * The set helper registers a local receiver for both outcome actions, starts the service, then
 * drives the main looper until a broadcast arrives or ten seconds pass. Each test then reads the
 * rows the host's media provider has kept, and tearDown stops the host after every test.
 */
package com.selreria.gururandhawa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService, started as the screens start it, against a media store that keeps the rows inserted. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.example.gururandhawa.SetRingtoneService.";
	private static final String FOLDER = "Audio368965/playlist_836034_702461_368965";
	private final Context context = RuntimeEnvironment.getApplication();
	private final ScreenHost host = new ScreenHost();
	private final ScreenHost.MediaStoreProvider media = host.media;

	@After
	public void tearDown() {
		host.stop();
	}

	/** Starts the service with the screens' extras and returns the action it broadcasts. */
	private String set(AudioItem item, int type) throws InterruptedException {
		List<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// Every category an intent carries must be in the filter, so a broadcast sent with the
		// default category still matches here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) { received.add(intent.getAction()); }
		}, filter);
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "AUDIO_FOLDER", FOLDER).putExtra(PREFIX + "RINGTONE_TYPE", type);
		// Mirrors the system's order of onCreate followed by onStartCommand, with flags 0 and
		// start id 1.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Polls every 10 ms, idling the main looper each time so posted broadcasts and toasts are
		// delivered; the loop stops at the first broadcast or after 10000 ms.
		for (long end = System.currentTimeMillis() + 10000; received.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A timeout yields null, so the caller's assertEquals fails instead of waiting any longer.
		return received.isEmpty() ? null : received.get(0);
	}

	@Test
	public void setsEachTypeToTheCopiedTrack() throws Exception {
		byte[] asset;
		try (InputStream in = context.getAssets().open(FOLDER + "/track1.ogg")) { asset = in.readAllBytes(); }
		// All three types run in one test, so each pass adds a row to the same provider.
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
			assertEquals(PREFIX + "RINGTONE_SET", set(new AudioItem("track1.ogg", "Track 1", AudioItem.Source.ASSET), type));
			// The newest row is the one inserted by this pass.
			ContentValues row = media.rows.get(media.rows.size() - 1);
			assertEquals(media.inserted, RingtoneManager.getActualDefaultRingtoneUri(context, type));
			// Only the alarm pass expects the alarm flag to be true.
			assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
			// The DATA column holds a file path whose bytes must equal the asset, so the copy is
			// byte-for-byte.
			assertArrayEquals(asset, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
		}
		// Only the latest toast is checked, which comes from the final alarm pass.
		assertEquals("Track 1 set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusesALiveStream() throws Exception {
		assertEquals(PREFIX + "ERROR", set(new AudioItem("http://127.0.0.1:1/live", "Live", AudioItem.Source.LIVE_STREAM), RingtoneManager.TYPE_ALARM));
		// A refused live stream must leave the provider without any row.
		assertEquals(0, media.rows.size());
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}
}
