/*
 * Tests start the Audio369266 screen through ScreenHost with an empty intent, a "fromNotification"
 * extra or an "AutoPlayTrack" extra. They then act on it through taps, the options and context
 * menus, the seek bar or host.loadPlaylist. Each check reads view text, toasts, dialogs, started
 * activities or the player the host exposes. Simulated time moves only when play advances the main
 * looper, so track ends, timers and blinking happen without real waiting. Several tests start more
 * than one screen on the same host, which is how they see what the player keeps between screens.
 */
package com.selreria.gururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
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
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Audio369266, started as the launcher starts it and used through its views. */
@RunWith(RobolectricTestRunner.class)
public class Audio369266Test {
	/**
	 * Prefix for asset names passed to host.tag, so the tags set there belong to track1.ogg and
	 * track2.ogg of the screen's playlist.
	 */
	private static final String FOLDER = "Audio369266/playlist_836034_702461_369266/";
	/**
	 * JUnit makes a new test instance for every test, so each test gets its own host, which
	 * tearDown stops afterwards.
	 */
	private final ScreenHost host = new ScreenHost();

	@After
	public void tearDown() {
		host.stop();
	}

	private Audio369266 start(Intent intent) {
		// Returns only the activity; tests that need recreate call host.start themselves to keep
		// the controller.
		return host.start(Audio369266.class, intent).get();
	}

	private static String row(Audio369266 screen, int row, int id) {
		// getChildAt counts laid-out children rather than adapter positions; the three rows all
		// fit in these tests, so both numberings agree.
		return text(ScreenHost.rows(screen).getChildAt(row), id);
	}

	private static void play(long millis) {
		// Advances the main looper's clock by millis and runs whatever falls due, so 1100 takes a
		// 2-second tone past its first second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The text of the chooser's ACTION_SEND that the screen started last. */
	private String shared() {
		// getNextStartedActivity removes the intent it returns, so successive calls read
		// successive shares in the order they were made.
		Intent chooser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithItsTitleAndRows() {
		// Three rows show, and the second (index 1) is "Tone 2" with its description.
		Audio369266 screen = start(new Intent());
		assertEquals("Audio 369266", screen.getSupportActionBar().getTitle());
		assertEquals(3, ScreenHost.rows(screen).getChildCount());
		assertEquals("Tone 2", row(screen, 1, R.id.row_title));
		assertEquals("A 554 Hz tone", row(screen, 1, R.id.row_description));
	}

	@Test
	public void aTappedRowPlaysWithItsTitleAndTimes() {
		Audio369266 screen = start(new Intent());
		ScreenHost.rows(screen).getChildAt(1).performClick();
		// settle lets the player act on the click before the title and total time are read.
		host.settle();
		assertEquals("Tone 2", text(screen, R.id.track_title));
		// The 2-second tone shows its total as "0:02".
		assertEquals("0:02", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		play(1100);
		assertEquals("0:01", text(screen, R.id.time_current));
		// Progress is in milliseconds, so 1100 ms of playing leaves it at 1000 or more.
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
		// The title reaches the player's foreground notification as well as the screen.
		assertEquals("Tone 2", shadowOf(shadowOf(host.player()).getLastForegroundNotification()).getContentTitle());
	}

	@Test
	public void theControlsPauseResumeSkipAndStop() {
		// With no extras the first row, "Tone 1", starts playing, so pause has something to act
		// on.
		Audio369266 screen = start(new Intent());
		host.tap(screen, R.id.pause);
		assertTrue(host.player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// Visibility is read before and 500 ms after, so a change shows the paused time is
		// blinking.
		int shown = time.getVisibility();
		play(500);
		assertNotEquals("the paused time blinks", shown, time.getVisibility());
		host.tap(screen, R.id.play);
		assertTrue(host.player().isPlaying());
		// next then prev must return to "Tone 1", so the two steps undo each other.
		host.tap(screen, R.id.next);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		host.tap(screen, R.id.prev);
		assertEquals("Tone 1", text(screen, R.id.track_title));
		host.menu(screen, R.id.stop);
		assertTrue(host.player().isStopped());
		assertEquals("No track", text(screen, R.id.track_title));
	}

	@Test
	public void movingTheSeekBarSeeksThePlayingTrack() {
		Audio369266 screen = start(new Intent());
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it; 1500 ms
		// shows as "0:01", so seconds are cut, not rounded.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		host.settle();
		assertTrue(host.player().getPosition() >= 1500);
		assertEquals("0:01", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatShowTheirIconsAndToastsAndAreKept() {
		Audio369266 screen = start(new Intent());
		// One tap of the indicator turns on repeat of the current song, which its toast and icon
		// both report.
		host.tap(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// 2100 ms passes the 2-second end of "Tone 1", so the title stays only because repeat-one
		// restarts it.
		play(2100);
		assertEquals("the ended track plays again", "Tone 1", text(screen, R.id.track_title));
		host.menu(screen, R.id.repeat_mode_off);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// With repeat off the same wait moves on to the next row, "Tone 2".
		play(2100);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		host.menu(screen, R.id.shuffle_mode_on);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player().getShuffleMode());
		host.menu(screen, R.id.repeat_mode_all);

		// A second screen opened from the notification shows both modes checked, so they are kept
		// outside the first screen.
		Audio369266 next = start(new Intent().putExtra("fromNotification", true));
		assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
		// Tags track1.ogg with an artist, "Tones" and a year; the dialog shows the artist and
		// year.
		host.tag(FOLDER + "track1.ogg", "Tone Maker", "Tones", "2026");
		Audio369266 screen = start(new Intent());
		host.contextMenu(screen, 0, "Track info");
		View info = host.infoDialog();
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("2026", text(info, R.id.year_text));
		ShadowDialog.getLatestDialog().dismiss();

		// The asserts below show that, of this comma list, 12 is the listener count, 30 the unique
		// count, 40 the peak, 128 the bitrate and the last field the song title.
		host.serve("/7.html", 200, "<html><body>12,1,40,100,30,128,Live Song</body></html>");
		// Replaces the playlist with a live stream row titled "First" and a remote row.
		host.loadPlaylist(screen, new String[] { host.serve("/stream", 200, ""), "x" }, new String[] { "LIVE_STREAM", "REMOTE" });
		host.contextMenu(screen, 0, "Track info");
		info = host.infoDialog();
		// For a stream the title joins the row title and the song now playing, with a blank line
		// between.
		assertEquals("First\n\nLive Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (30 unique)\nPeak listeners: 40"));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
	}

	@Test
	public void aFailedStreamLookupSaysSoAndIsNotFetchedAgain() throws Exception {
		Audio369266 screen = start(new Intent());
		host.serve("/7.html", 0, "");
		// The lookup for the stream row is made to fail, which the first info request reports in a
		// toast.
		host.loadPlaylist(screen, new String[] { host.serve("/stream", 200, ""), "x" }, new String[] { "LIVE_STREAM", "REMOTE" });
		host.contextMenu(screen, 0, "Track info");
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// A good answer is served afterwards, but the dialog then shows no status, so the failure
		// is kept for that row.
		host.serve("/7.html", 200, "12,1,40,100,30,128,Live Song");
		host.contextMenu(screen, 0, "Track info");
		View info = host.infoDialog();
		assertEquals("First", text(info, R.id.title_text));
		assertEquals("not fetched again", View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsATrackAsRingtoneNotificationSoundAndAlarm() {
		// Storage permission is granted first, so none of the three requests stops to ask for it.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio369266 screen = start(new Intent());
		String[] titles = { "Set as ringtone", "Set as notification sound", "Set as alarm sound" };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Each menu entry sets its own type, and each default URI ends up as the one host.media
		// records as inserted.
		for (int i = 0; i < 3; i++) {
			host.contextMenu(screen, 1, titles[i]);
			assertEquals(host.media.inserted, RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
		}
		// Only the last toast is checked, which comes from the alarm entry.
		assertEquals("Tone 2 set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRingtoneRequestAsksForPermissionsOrSaysWhyItCannotBeDone() throws Exception {
		AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		int writeSettings = AppOpsManager.permissionToOpCode(Manifest.permission.WRITE_SETTINGS);
		// WRITE_SETTINGS is denied through its app op, so the request opens a dialog offering the
		// settings screen.
		shadowOf(ops).setMode(writeSettings, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio369266 screen = start(new Intent());
		host.contextMenu(screen, 1, "Set as alarm sound");
		assertEquals("Setting a sound needs permission to modify system settings. Open the settings screen?",
			text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

		// Once that op is allowed, the missing storage permission is asked for next.
		shadowOf(ops).setMode(writeSettings, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		host.contextMenu(screen, 1, "Set as alarm sound");
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A device without a phone has no ringtone, so that entry is refused with a reason.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		host.contextMenu(screen, 1, "Set as ringtone");
		assertEquals("This device has no phone, so it has no ringtone to set", ShadowToast.getTextOfLatestToast());
		// With storage removed there is nowhere to save the sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.contextMenu(screen, 1, "Set as alarm sound");
		assertEquals("There is no storage to save the alarm sound to", ShadowToast.getTextOfLatestToast());
		// Storage is mounted again so that the live-stream refusal is what gets reported.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.loadPlaylist(screen, new String[] { host.serve("/stream", 200, ""), "x" }, new String[] { "LIVE_STREAM", "REMOTE" });
		host.contextMenu(screen, 0, "Set as alarm sound");
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesARowOrWhatPlaysOrTheAppsName() {
		// A screen opened from the notification with nothing playing shares the app's name.
		Audio369266 idle = start(new Intent().putExtra("fromNotification", true));
		host.menu(idle, R.id.share);
		assertEquals("Listening to Guru Randhawa", shared());
		Audio369266 screen = start(new Intent());
		// Sharing from a row names that row's track, while the menu share below names the playing
		// track.
		host.contextMenu(screen, 2, "Share");
		assertEquals("Listening to Tone 3", shared());
		host.menu(screen, R.id.share);
		assertEquals("Listening to Tone 1", shared());
	}

	@Test
	public void refreshIsOfferedForAnExpandableListOnlyAndExpandsTheArraysAgainOrSaysWhyNot() throws Exception {
		Audio369266 screen = start(new Intent());
		// The starting playlist offers no refresh item.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		// Two asset rows are loaded, and refresh expands them into three rows, leaving the
		// manager's status SAVED.
		host.loadPlaylist(screen, new String[] { "a.ogg", "b.ogg" }, new String[] { "ASSET", "ASSET" });
		assertEquals(2, ScreenHost.rows(screen).getChildCount());
		host.menu(screen, R.id.refresh);
		assertEquals(3, ScreenHost.rows(screen).getChildCount());
		assertEquals(PlaylistStatus.SAVED, Audio369266_PlaylistManager.readStatus(host.app));
		// The cancel action sent to the playlist manager makes the next refresh fail, and the
		// toast gives the status.
		host.app.startService(new Intent(Audio369266_PlaylistManager.ACTION_CANCEL, null, host.app, Audio369266_PlaylistManager.class));
		host.menu(screen, R.id.refresh);
		assertEquals("The playlist could not be refreshed (CANCELLED_EXPANDING)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingRow() {
		// AutoPlayTrack 2 plays the third row, "Tone 3".
		Audio369266 screen = start(new Intent().putExtra("AutoPlayTrack", 2));
		RecyclerView list = screen.findViewById(R.id.recycler);
		LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
		for (int pass = 0; pass < 2; pass++) {
			// A list one row high: the first row shows, then the current one.
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1080, 60);
			// Before the jump the last visible row is 0; after it, it is 2, the playing row.
			assertEquals(pass * 2, rows.findLastVisibleItemPosition());
			shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		}
	}

	@Test
	public void aFirstStartPlaysTheAutoPlayTrackAndANotificationStartDoesNotRestart() {
		// A start from the notification plays nothing when nothing was playing.
		start(new Intent().putExtra("fromNotification", true));
		assertTrue(host.player().isStopped());
		// A plain start plays the first row, and one with AutoPlayTrack 2 switches to the third.
		start(new Intent());
		assertEquals("Tone 1", host.player().getNowPlayingText());
		start(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals("Tone 3", host.player().getNowPlayingText());
		play(1000);
		int position = host.player().getPosition();
		// Opening from the notification keeps the track and does not move its position back.
		Audio369266 fromNotification = start(new Intent().putExtra("fromNotification", true));
		assertTrue(host.player().getPosition() >= position);
		assertEquals("Tone 3", text(fromNotification, R.id.track_title));
	}

	@Test
	public void theCacheMarksRowsAndADownloadedTrackPlaysFromItsFile() throws Exception {
		Audio369266 screen = start(new Intent());
		// The status column follows the player: PLAYING, then PAUSED after the tap.
		assertEquals("PLAYING", row(screen, 0, R.id.row_status));
		host.tap(screen, R.id.pause);
		assertEquals("PAUSED", row(screen, 0, R.id.row_status));
		// The served bytes are not real audio; only their arrival in the cache matters.
		String song = host.serve("/song.ogg", 200, "not really ogg");
		host.loadPlaylist(screen, new String[] { song, "x" }, new String[] { "REMOTE", "REMOTE" });
		// The download goes through the cache service, and settle waits for it to be marked
		// cached.
		host.service(AudioCacheService.class).get().download(song);
		host.settle();
		assertTrue(host.service(AudioCacheService.class).get().getCacheItem(song).cached);
		// The remote URI is made to fail, so playback can only succeed from the downloaded file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(song), new IOException("offline"));
		ScreenHost.rows(screen).getChildAt(0).performClick();
		host.settle();
		assertTrue(host.player().isPlaying());
		assertEquals("First", text(screen, R.id.track_title));
	}

	@Test
	public void recreationKeepsTheTrackTheInfoDialogItsScrollAndALookupInProgress() throws Exception {
		// Fifty artist lines make the dialog tall enough to scroll 300 pixels.
		host.tag(FOLDER + "track2.ogg", "Tone Maker\n".repeat(50), "Tones", "2026");
		ActivityController<Audio369266> controller = host.start(Audio369266.class, new Intent());
		host.contextMenu(controller.get(), 1, "Track info");
		host.infoDialog().scrollTo(0, 300);
		Dialog before = ShadowDialog.getLatestDialog();
		// After recreation, play(100) gives the screen time to show the dialog again.
		controller.recreate();
		play(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is a new instance yet shows the same track and scroll, while playback goes
		// on.
		assertNotSame(before, dialog);
		assertTrue(dialog.isShowing());
		assertEquals("Tone 2", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());
		assertEquals("Tone 1", text(controller.get(), R.id.track_title));
		assertTrue(host.player().isPlaying());

		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The first context menu entry is picked on row 2, and the screen is recreated at once
		// with no idling, yet the info dialog for "Tone 3" still appears.
		ScreenHost.rows(controller.get()).getChildAt(2).performLongClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		controller.recreate();
		assertEquals("Tone 3", text(host.infoDialog(), R.id.title_text));
	}
}
