/*
 * Drives the Audio369034 screen through Robolectric as a user would. Each test starts it through a
 * ScreenHost with a plain or a notification intent, then taps rows, buttons, menus and context
 * menus. It checks views, toasts, dialogs, started intents and the state of host.player(). A plain
 * first start auto-plays Tone 1, which several tests build on. host.loadPlaylist swaps in served
 * streams or remote files to reach the network, cache and ringtone cases, and each check follows
 * host.settle or idling the main looper so queued work has run.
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
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Audio369034, started as the launcher starts it and used through its views. */
@RunWith(RobolectricTestRunner.class)
public class Audio369034Test {
	/**
	 * Asset folder of this screen's playlist; tagging a file under it gives that track artist,
	 * album and year tags before the screen reads them.
	 */
	private static final String FOLDER = "Audio369034/playlist_836034_702461_369034/";
	/**
	 * JUnit 4 makes a new test instance for each test method, so every test gets a host of its
	 * own.
	 */
	private final ScreenHost host = new ScreenHost();

	@After
	public void tearDown() {
		// Runs after every test, failing ones included, so no started screen or service is left to
		// the next test.
		host.stop();
	}

	private Audio369034 start(Intent intent) {
		// host.start hands back an ActivityController; tests that need to recreate the screen keep
		// the controller instead of calling this.
		return host.start(Audio369034.class, intent).get();
	}

	/** Settles until done, 5 s at most: services work on threads of their own. */
	private void await(BooleanSupplier done) {
		// Polls the condition and settles between checks until it holds or 5000 ms have passed. It
		// does not fail on timeout; the caller's assertion after it reports the failure.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			host.settle();
		}
	}

	/** Lets the app modify system settings, or not. */
	private void writeSettings(int mode) {
		AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// Converts the permission to its app-op code and sets the mode for this app's uid and
		// package on the shadow AppOpsManager. MODE_ALLOWED lets a sound be set, and MODE_ERRORED
		// makes the screen ask to open the settings screen.
		shadowOf(ops).setMode(AppOpsManager.permissionToOpCode(Manifest.permission.WRITE_SETTINGS), android.os.Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void opensWithItsTitleAndRows() {
		Audio369034 screen = start(new Intent());
		assertEquals("Audio 369034", screen.getSupportActionBar().getTitle());
		RecyclerView rows = ScreenHost.rows(screen);
		// The list has three tracks; child 1 is the second, Tone 2.
		assertEquals(3, rows.getChildCount());
		assertEquals("Tone 2", text(rows.getChildAt(1), R.id.row_title));
		assertEquals("A 554 Hz tone", text(rows.getChildAt(1), R.id.row_description));
	}

	@Test
	public void aTappedRowPlaysWithItsTitleAndTimes() {
		Audio369034 screen = start(new Intent());
		ScreenHost.rows(screen).getChildAt(1).performClick();
		host.settle();
		assertEquals("Tone 2", text(screen, R.id.track_title));
		assertEquals("0:02", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Advances the main looper's clock 1.1 s, so the position passes one second and shows as
		// 0:01. Seek bar progress is in milliseconds, so it is at least 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("0:01", text(screen, R.id.time_current));
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
		// The player service's foreground notification must follow the tapped track, not the
		// auto-played Tone 1.
		assertEquals("Tone 2", shadowOf(shadowOf(host.player()).getLastForegroundNotification()).getContentTitle());
	}

	@Test
	public void theControlsPauseResumeSkipAndStop() {
		Audio369034 screen = start(new Intent());
		// A plain start auto-plays Tone 1, so the pause button acts on a playing track.
		host.tap(screen, R.id.pause);
		assertTrue(host.player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// This screen blinks the track title while paused.
		View title = screen.findViewById(R.id.track_title);
		int shown = title.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After 500 ms the title's visibility must have flipped from its recorded value.
		assertNotEquals("the paused title blinks", shown, title.getVisibility());
		host.tap(screen, R.id.play);
		assertTrue(host.player().isPlaying());
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("Tone 1", text(screen, R.id.track_title));
		host.tap(screen, R.id.next);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		host.tap(screen, R.id.prev);
		assertEquals("Tone 1", text(screen, R.id.track_title));
		// Stop is an options-menu item, not a button; once stopped the title falls back to No
		// track.
		host.menu(screen, R.id.stop);
		assertTrue(host.player().isStopped());
		assertEquals("No track", text(screen, R.id.track_title));
	}

	@Test
	public void movingTheSeekBarSeeksThePlayingTrack() {
		Audio369034 screen = start(new Intent());
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would. 1500 ms shows as 0:01
		// because the time shows whole seconds only.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		host.settle();
		assertTrue(host.player().getPosition() >= 1500);
		assertEquals("0:01", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatShowTheirIconsAndToastsAndAreKept() {
		Audio369034 screen = start(new Intent());
		// One tap on the repeat indicator goes to ONE_TRACK, one on shuffle to SHUFFLE, and the
		// menu then sets ALL_TRACKS.
		host.tap(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player().getRepeatMode());
		host.tap(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player().getShuffleMode());
		host.menu(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player().getRepeatMode());

		// A notification start doesn't reset the modes, so the new screen's menu must show the
		// modes the player kept.
		Audio369034 next = start(new Intent().putExtra("fromNotification", true));
		assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
		// Tags are set before the screen starts so the info dialog reads them from the asset.
		host.tag(FOLDER + "track1.ogg", "Tone Maker", "Tones", "2026");
		Audio369034 screen = start(new Intent());
		host.contextMenu(screen, 0, "Track info");
		View info = host.infoDialog();
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals("2026", text(info, R.id.year_text));
		assertEquals("A 440 Hz tone", text(info, R.id.description_text));

		String stream = host.serve("/stream", 200, "");
		host.serve("/7.html", 200, "<html><body>12,1,40,100,30,128,Live Song</body></html>");
		// Row 0 is a live stream whose status page is /7.html on the same server. Row 1 is an
		// asset that cannot be opened. As the later checks show, rows of a loaded list are titled
		// First and Second.
		host.loadPlaylist(screen, new String[] { stream, "missing.ogg" }, new String[] { "LIVE_STREAM", "ASSET" });
		host.contextMenu(screen, 0, "Track info");
		info = host.infoDialog();
		assertTrue(text(info, R.id.title_text).endsWith("Live Song"));
		// From the status line, the first field gives the listener count 12, the fifth the unique
		// count 30, the sixth the bitrate 128, and the last the song that is appended to the
		// title.
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (30 unique)"));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
		// Tag fields such as artist are hidden for a stream.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		// An asset that cannot be opened shows its title and description only.
		host.contextMenu(screen, 1, "Track info");
		info = host.infoDialog();
		assertEquals("Second", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("two", text(info, R.id.description_text));
	}

	@Test
	public void aStreamWhoseLookupFailedIsNotFetchedAgain() throws Exception {
		Audio369034 screen = start(new Intent());
		String stream = host.serve("/stream", 200, "");
		// Status 0 makes the first lookup fail, so the status text stays empty.
		host.serve("/7.html", 0, "");
		host.loadPlaylist(screen, new String[] { stream, stream + "2" }, new String[] { "LIVE_STREAM", "LIVE_STREAM" });
		host.contextMenu(screen, 0, "Track info");
		assertEquals("", text(host.infoDialog(), R.id.shoutcast_text));
		// A good answer is served now, yet the title stays First with no song appended, because
		// the failed lookup is kept and the page is not fetched again.
		host.serve("/7.html", 200, "12,1,40,100,30,128,Live Song");
		host.contextMenu(screen, 0, "Track info");
		assertEquals("First", text(host.infoDialog(), R.id.title_text));
	}

	@Test
	public void setsATrackAsRingtoneNotificationSoundAndAlarm() {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Both the storage permission and the write-settings op are granted, so no dialog or
		// request interrupts the three choices.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		Audio369034 screen = start(new Intent());
		String[] titles = { "Set as ringtone", "Set as notification sound", "Set as alarm sound" };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 3; i++) {
			host.contextMenu(screen, 1, titles[i]);
			int type = types[i];
			// Waits until the default URI of this type is set, since the sound is set on a thread
			// of its own.
			await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
			// Each default must be the URI the host's media provider recorded for the inserted
			// file.
			assertEquals(host.media.inserted, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
		}
		// The latest toast comes from the third pass of the loop, the alarm.
		assertEquals("Tone 2 set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRingtoneRequestSaysWhyItCannotBeDone() throws Exception {
		// With the op errored, choosing a sound must only open a dialog that offers the settings
		// screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		Audio369034 screen = start(new Intent());
		host.contextMenu(screen, 1, "Set as alarm sound");
		assertEquals("Setting a sound needs permission to modify system settings. Open the settings screen?",
			text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

		writeSettings(AppOpsManager.MODE_ALLOWED);
		host.contextMenu(screen, 1, "Set as alarm sound");
		// With settings allowed but no storage permission, the screen asks for
		// WRITE_EXTERNAL_STORAGE.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ScreenHost.rows(screen).getChildAt(1).performLongClick();
		// With no phone the long-press menu lists four items, leaving out the ringtone item.
		assertEquals("ringtone is offered with telephony only", 4, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
		ShadowDialog.getLatestDialog().dismiss();

		// With storage removed there is nowhere to copy the sound, so a toast says so.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.contextMenu(screen, 1, "Set as alarm sound");
		assertEquals("There is no storage to save the alarm sound to", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 0 becomes a live stream, which can't be saved as a sound.
		host.loadPlaylist(screen, new String[] { host.serve("/stream", 200, ""), "x" }, new String[] { "LIVE_STREAM", "REMOTE" });
		host.contextMenu(screen, 0, "Set as alarm sound");
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesARowOrWhatPlaysOrTheAppsName() {
		Audio369034 idle = start(new Intent().putExtra("fromNotification", true));
		host.menu(idle, R.id.share);
		// A notification start as the first start plays nothing, so sharing falls back to the
		// app's name.
		assertEquals("Listening to Guru Randhawa", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		Audio369034 screen = start(new Intent());
		// Sharing from a row uses that row's title, and sharing from the menu uses the playing
		// Tone 1.
		host.contextMenu(screen, 2, "Share");
		Intent send = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Tone 3", send.getStringExtra(Intent.EXTRA_TEXT));
		host.menu(screen, R.id.share);
		assertEquals("Listening to Tone 1", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshIsOfferedForAnExpandableListOnly() {
		Audio369034 screen = start(new Intent());
		// This list is not expandable, so refresh is absent while share stays visible.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.share).isVisible());
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingRow() {
		// AutoPlayTrack 2 plays the third row, which starts out of view.
		Audio369034 screen = start(new Intent().putExtra("AutoPlayTrack", 2));
		// The window shows two of the three rows.
		LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
		assertEquals(1, rows.findLastVisibleItemPosition());
		host.menu(screen, R.id.goto_current_track);
		assertEquals(2, rows.findLastVisibleItemPosition());
	}

	@Test
	public void aFirstStartPlaysTheAutoPlayTrackAndANotificationStartDoesNotRestart() {
		start(new Intent());
		// A first plain start plays row 0 when no AutoPlayTrack is given.
		assertEquals("Tone 1", host.player().getNowPlayingText());
		start(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals("Tone 3", host.player().getNowPlayingText());
		// Lets Tone 3 play for a second so the position check below can tell a restart from a
		// continuation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		int position = host.player().getPosition();
		start(new Intent());
		assertEquals("a new start leaves what plays", "Tone 3", host.player().getNowPlayingText());
		Audio369034 fromNotification = start(new Intent().putExtra("fromNotification", true));
		// A notification start must not restart playback, so the position has not gone back.
		assertTrue(host.player().getPosition() >= position);
		assertEquals("Tone 3", text(fromNotification, R.id.track_title));
	}

	@Test
	public void theCacheMarksRowsAndADownloadedTrackPlaysFromItsFile() throws Exception {
		Audio369034 screen = start(new Intent());
		// Row 0 shows PLAYING because the plain start auto-plays it.
		assertEquals("PLAYING", text(ScreenHost.rows(screen).getChildAt(0), R.id.row_status));
		String song = host.serve("/song.ogg", 200, "not really ogg");
		host.loadPlaylist(screen, new String[] { song, "x" }, new String[] { "REMOTE", "REMOTE" });
		// Downloads the served file through the cache service, then settles so the download can
		// finish.
		host.service(AudioCacheService.class).get().download(song);
		host.settle();
		assertTrue(host.service(AudioCacheService.class).get().getCacheItem(song).cached);
		// Makes the player fail on the URL itself, so the row can only play if the cached file is
		// used.
		org.robolectric.shadows.ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(song), new java.io.IOException("offline"));
		ScreenHost.rows(screen).getChildAt(0).performClick();
		host.settle();
		assertTrue(host.player().isPlaying());
		assertEquals("First", text(screen, R.id.track_title));
	}

	@Test
	public void recreationKeepsTheTrackTheInfoDialogAndItsScroll() throws Exception {
		ActivityController<Audio369034> controller = host.start(Audio369034.class, new Intent());
		host.contextMenu(controller.get(), 1, "Track info");
		host.infoDialog();
		// Recreates the screen while the info dialog for row 1 is showing.
		controller.recreate();
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone 2", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals("Tone 1", text(controller.get(), R.id.track_title));
		assertTrue(host.player().isPlaying());
		// Recreation must keep the dialog, its content and playback, and must not finish the new
		// screen.
		assertFalse(controller.get().isFinishing());
	}
}
