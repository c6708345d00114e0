/*
 * Drives the Audio368974 screen under Robolectric through a ScreenHost, with launcher-style starts
 * and user actions on rows, controls, menus and dialogs. Several checks go further than the other
 * screen's tests: the album tag, peak listeners, the item count of the context menu without
 * telephony, a refresh restored from saved state, and a lookup kept across two recreations. Within
 * one test the player service outlives each start, so later starts show what earlier ones left.
 * lastRowShown lays the list out at a fixed one-row height, so the scroll checks work against a
 * known size.
 */
package com.selreria.gururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.selreria.gururandhawa.ScreenHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Audio368974, started as the launcher starts it and used through its views. */
@RunWith(RobolectricTestRunner.class)
public class Audio368974Test {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own host.
	 */
	private final ScreenHost host = new ScreenHost();

	@After
	public void tearDown() {
		// Runs after each test whether or not its assertions passed.
		host.stop();
	}

	/**
	 * Returns only the activity; tests that recreate the screen keep the controller from
	 * host.start instead.
	 */
	private Audio368974 start(Intent intent) {
		return host.start(Audio368974.class, intent).get();
	}

	/** The last row that the list shows when it is one row high. */
	private static int lastRowShown(Audio368974 screen) {
		// Measuring and laying out by hand applies the 60 px height at once, without waiting for a
		// layout pass.
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Both specs are EXACTLY, so the list takes 1080 by 60 px whatever its layout params say.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 60);
		// Partly shown rows count too, so a row cut off at the bottom is still reported.
		return ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
	}

	@Test
	public void opensWithItsTitleAndRows() {
		Audio368974 screen = start(new Intent());
		assertEquals("Audio 368974", screen.getSupportActionBar().getTitle());
		RecyclerView rows = ScreenHost.rows(screen);
		// Three children means all three tracks fit and were bound.
		assertEquals(3, rows.getChildCount());
		assertEquals("Tone 2", text(rows.getChildAt(1), R.id.row_title));
		assertEquals("A 554 Hz tone", text(rows.getChildAt(1), R.id.row_description));
	}

	@Test
	public void aTappedRowPlaysWithItsTitleAndTimes() {
		Audio368974 screen = start(new Intent());
		// RowHolder.onClick passes position 1, the second track, to the screen.
		ScreenHost.rows(screen).getChildAt(1).performClick();
		host.settle();
		assertEquals("Tone 2", text(screen, R.id.track_title));
		// In m:ss form, as TimeFormat writes it, 0:02 covers 2000 to 2999 ms.
		assertEquals("0:02", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// 1.1 s of the main looper's clock gives 0:01 in whole seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("0:01", text(screen, R.id.time_current));
		// Progress is in milliseconds here, so 1.1 s of play reaches at least 1000.
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
		// The foreground notification must carry the playing title.
		assertEquals("Tone 2", shadowOf(shadowOf(host.player()).getLastForegroundNotification()).getContentTitle());
	}

	@Test
	public void theControlsPauseResumeSkipAndStop() {
		Audio368974 screen = start(new Intent());
		// Launch started playback, so this tap pauses Tone 1.
		host.tap(screen, R.id.pause);
		assertTrue(host.player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// While paused, the time's visibility must change within 500 ms.
		assertNotEquals("the paused time blinks", shown, time.getVisibility());
		host.tap(screen, R.id.play);
		assertTrue(host.player().isPlaying());
		// Once playback resumes, the time stays shown.
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("Tone 1", text(screen, R.id.track_title));
		// next and prev move one row forward and back from Tone 1.
		host.tap(screen, R.id.next);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		host.tap(screen, R.id.prev);
		assertEquals("Tone 1", text(screen, R.id.track_title));
		// Stop is reached through the options menu and leaves no track shown.
		host.menu(screen, R.id.stop);
		assertTrue(host.player().isStopped());
		assertEquals("No track", text(screen, R.id.track_title));
	}

	@Test
	public void movingTheSeekBarSeeksThePlayingTrack() {
		Audio368974 screen = start(new Intent());
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Called directly with fromUser true, as a drag would call it; 1500 is milliseconds.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		host.settle();
		assertTrue(host.player().getPosition() >= 1500);
		// 1500 ms shows as 0:01 since only whole seconds are kept.
		assertEquals("0:01", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatShowTheirIconsAndToastsAndAreKept() {
		Audio368974 screen = start(new Intent());
		// One tap on the repeat indicator sets repeat one, checked on the player itself.
		host.tap(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player().getRepeatMode());
		host.tap(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player().getShuffleMode());
		// Choosing repeat all from the menu replaces ONE_TRACK.
		host.menu(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player().getRepeatMode());

		// A notification start must show both modes checked, so they are kept beyond the first
		// screen.
		Audio368974 next = start(new Intent().putExtra("fromNotification", true));
		assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
		// Tags the first track's asset before the screen reads it.
		host.tag("Audio368974/playlist_836034_702461_368974/track1.ogg", "Tone Maker", "Tones", "2026");
		Audio368974 screen = start(new Intent());
		host.contextMenu(screen, 0, "Track info");
		View info = host.infoDialog();
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		// Unlike the other screen's test, the album tag is checked too.
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals("2026", text(info, R.id.year_text));
		// The description comes from the playlist row, not from a tag.
		assertEquals("A 440 Hz tone", text(info, R.id.description_text));

		ShadowDialog.getLatestDialog().dismiss();
		String stream = host.serve("/stream", 200, "");
		// By the assertions, the first field is listeners (12), the third peak listeners (40), the
		// fifth unique listeners (30), the sixth bitrate (128) and the last the song title.
		host.serve("/7.html", 200, "<html><body>12,1,40,100,30,128,Live Song</body></html>");
		// Both rows are live streams on the same served path, row 1 with a 2 added.
		host.loadPlaylist(screen, new String[] { stream, stream + "2" }, new String[] { "LIVE_STREAM", "LIVE_STREAM" });
		host.contextMenu(screen, 0, "Track info");
		info = host.infoDialog();
		assertTrue(text(info, R.id.title_text).endsWith("Live Song"));
		// Peak listeners must follow the listener line directly.
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (30 unique)\nPeak listeners: 40"));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
		// For a stream the description shown is the one the loaded row carries.
		assertEquals("one", text(info, R.id.description_text));
	}

	@Test
	public void aStreamWhoseLookupFailedIsNotFetchedAgain() throws Exception {
		Audio368974 screen = start(new Intent());
		String stream = host.serve("/stream", 200, "");
		host.loadPlaylist(screen, new String[] { stream, stream.replace("127.0.0.1", "localhost") }, new String[] { "LIVE_STREAM", "LIVE_STREAM" });
		host.contextMenu(screen, 0, "Track info");
		// No page is served yet, so the title is just the row's own, First.
		assertEquals("First", text(host.infoDialog(), R.id.title_text));
		ShadowDialog.getLatestDialog().dismiss();
		// The page comes too late for row 0, whose failed lookup is kept.
		host.serve("/7.html", 200, "12,1,40,100,30,128,Live Song");
		host.contextMenu(screen, 0, "Track info");
		// Row 0 must still show First with nothing added.
		assertEquals("First", text(host.infoDialog(), R.id.title_text));
		ShadowDialog.getLatestDialog().dismiss();
		host.contextMenu(screen, 1, "Track info");
		// Row 1 has its own URL and no earlier lookup, so it gets the page: its title, a blank
		// line, then the song.
		assertEquals("Second\n\nLive Song", text(host.infoDialog(), R.id.title_text));
	}

	@Test
	public void setsATrackAsRingtoneNotificationSoundAndAlarm() {
		// Both permissions are granted first, so no request stops at a prompt.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		Audio368974 screen = start(new Intent());
		String[] titles = { "Set as ringtone", "Set as notification sound", "Set as alarm sound" };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 3; i++) {
			// Each pass sets row 1 as one sound type; the default for that type must be the
			// media-store row inserted last.
			host.contextMenu(screen, 1, titles[i]);
			assertEquals(host.media.inserted, RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
		}
		// Only the toast from the alarm pass, the last one, is checked.
		assertEquals("Tone 2 set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRingtoneRequestSaysWhyItCannotBeDone() throws Exception {
		// MODE_DEFAULT leaves the op undecided, so the platform decides by whether WRITE_SETTINGS
		// is granted, and it is not yet.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		Audio368974 screen = start(new Intent());
		host.contextMenu(screen, 1, "Set as alarm sound");
		assertEquals("Setting a sound needs permission to modify system settings. Open the settings screen?",
			text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

		// Granting WRITE_SETTINGS under the default mode passes that check, so the next request
		// stops at the storage permission.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		host.contextMenu(screen, 1, "Set as alarm sound");
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// From here on, the device reports no phone type.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The long press opens row 1's context menu as a list dialog.
		ScreenHost.rows(screen).getChildAt(1).performLongClick();
		// Without a phone the list must hold four items.
		assertEquals("no ringtone without telephony", 4, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
		ShadowDialog.getLatestDialog().dismiss();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the request ends in a toast that names the sound type.
		host.contextMenu(screen, 1, "Set as alarm sound");
		assertEquals("There is no storage to save the alarm sound to", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 0 is a live stream and row 1 a remote URL x; only row 0 is used.
		host.loadPlaylist(screen, new String[] { host.serve("/stream", 200, ""), "x" }, new String[] { "LIVE_STREAM", "REMOTE" });
		host.contextMenu(screen, 0, "Set as alarm sound");
		// A live stream is refused with a message that names the sound type.
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesARowOrWhatPlaysOrTheAppsName() {
		// A notification start with nothing played yet has no track, so sharing falls back to the
		// app's name.
		Audio368974 idle = start(new Intent().putExtra("fromNotification", true));
		host.menu(idle, R.id.share);
		assertEquals("Listening to Guru Randhawa", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		Audio368974 screen = start(new Intent());
		// Row 2's context menu shares that row's title.
		host.contextMenu(screen, 2, "Share");
		Intent send = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Tone 3", send.getStringExtra(Intent.EXTRA_TEXT));
		// The options menu share uses the playing track, Tone 1.
		host.menu(screen, R.id.share);
		assertEquals("Listening to Tone 1", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshIsOfferedForAnExpandableListAndRunsUntilTheManagerAnswers() {
		Audio368974 screen = start(new Intent());
		// The bundled list cannot be expanded, so the item is absent.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

		// A screen recreated while its list was expandable keeps the refresh item.
		Bundle state = new Bundle();
		// The bundle is passed to setup as the saved instance state, as after a recreation.
		state.putBoolean("NeedRefreshAction", true);
		Audio368974 restored = Robolectric.buildActivity(Audio368974.class, new Intent()).setup(state).get();
		host.settle();
		MenuItem refresh = shadowOf(restored).getOptionsMenu().findItem(R.id.refresh);
		// Clicking refresh expands its action view, the spinner.
		shadowOf(restored).clickMenuItem(R.id.refresh);
		assertTrue("the spinner runs", refresh.isActionViewExpanded());
		// Settling lets the manager answer; the spinner then collapses and the list shows its
		// three rows.
		host.settle();
		assertFalse("the expanded list came back", refresh.isActionViewExpanded());
		assertEquals(3, ScreenHost.rows(restored).getChildCount());
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingRow() {
		// AutoPlayTrack counts from zero, so 2 plays Tone 3.
		Audio368974 screen = start(new Intent().putExtra("AutoPlayTrack", 2));
		// At one row high only row 0 shows.
		assertEquals(0, lastRowShown(screen));
		// The item is clicked on the shadow directly, not through host.menu.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// After the scroll, row 2, the playing row, is the last one shown.
		assertEquals(2, lastRowShown(screen));
	}

	@Test
	public void aFirstStartPlaysTheAutoPlayTrackAndANotificationStartDoesNotRestart() {
		start(new Intent());
		// A first start with no extra plays the first track.
		assertEquals("Tone 1", host.player().getNowPlayingText());
		// AutoPlayTrack switches playback even while a track plays.
		start(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals("Tone 3", host.player().getNowPlayingText());
		// One second of play gives a position to compare later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		int position = host.player().getPosition();
		start(new Intent());
		assertEquals("a new start leaves what plays", "Tone 3", host.player().getNowPlayingText());
		Audio368974 fromNotification = start(new Intent().putExtra("fromNotification", true));
		// The notification start must not restart the track, so the position cannot go back.
		assertTrue(host.player().getPosition() >= position);
		assertEquals("Tone 3", text(fromNotification, R.id.track_title));
	}

	@Test
	public void theCacheMarksRowsAndADownloadedTrackPlaysFromItsFile() throws Exception {
		Audio368974 screen = start(new Intent());
		// The adapter writes a cache status by its enum name, so row 0 shows PLAYING.
		assertEquals("PLAYING", text(ScreenHost.rows(screen).getChildAt(0), R.id.row_status));
		String song = host.serve("/song.ogg", 200, "not really ogg");
		host.loadPlaylist(screen, new String[] { song, "x" }, new String[] { "REMOTE", "REMOTE" });
		// The download runs through the AudioCacheService the host returns; settle lets it finish.
		host.service(AudioCacheService.class).get().download(song);
		host.settle();
		assertTrue(host.service(AudioCacheService.class).get().getCacheItem(song).cached);
		// Opening the served URL in the media player now fails, so row 0 can only play from the
		// downloaded file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(song), new IOException("offline"));
		ScreenHost.rows(screen).getChildAt(0).performClick();
		host.settle();
		assertTrue(host.player().isPlaying());
		// The loaded row's title, First, is on screen.
		assertEquals("First", text(screen, R.id.track_title));
	}

	@Test
	public void recreationKeepsTheTrackALookupInProgressAndTheInfoDialog() {
		ActivityController<Audio368974> controller = host.start(Audio368974.class, new Intent());
		// A long press opens row 1's context menu, and its first list item is clicked; the checks
		// below expect Tone 2's info.
		ScreenHost.rows(controller.get()).getChildAt(1).performLongClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Recreating right after the click must still bring back the dialog for Tone 2.
		controller.recreate();
		assertEquals("Tone 2", text(host.infoDialog(), R.id.title_text));
		// A second recreation must bring the same dialog back again.
		controller.recreate();
		View info = host.infoDialog();
		assertEquals("Tone 2", text(info, R.id.title_text));
		// Playback stays on Tone 1 through both recreations.
		assertEquals("Tone 1", text(controller.get(), R.id.track_title));
		assertTrue(host.player().isPlaying());

		// A progress dialog that comes back after its lookup has ended closes and says so.
		controller.get().showDialog(3);
		// Settling runs the reshown dialog's pending work before the toast is read.
		host.settle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
