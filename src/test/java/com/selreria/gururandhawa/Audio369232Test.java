/*
 * Drives the Audio369232 screen through Robolectric as a user would. Each test starts it through a
 * ScreenHost, then taps rows, buttons, menus and long-press menus, and checks views, toasts,
 * dialogs, started intents and host.player(). Tests that must hold main-thread work back pick
 * long-press items with choose instead of host.contextMenu, then recreate the screen or change the
 * device before anything runs. A plain first start auto-plays Tone 1. host.loadPlaylist swaps in
 * served streams or remote files for the network, cache and ringtone cases.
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
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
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

/** Audio369232, started as the launcher starts it and used through its views. */
@RunWith(RobolectricTestRunner.class)
public class Audio369232Test {
	/**
	 * Asset folder of this screen's playlist; tagging a file under it gives that track artist,
	 * album and year tags.
	 */
	private static final String FOLDER = "Audio369232/playlist_836034_702461_369232/";
	/**
	 * JUnit 4 makes a new test instance for each test method, so every test gets a host of its
	 * own.
	 */
	private final ScreenHost host = new ScreenHost();

	@After
	public void tearDown() {
		// Runs after every test, failing ones included, so no screen or service carries over.
		host.stop();
	}

	private Audio369232 start(Intent intent) {
		// host.start hands back an ActivityController; tests that recreate the screen keep the
		// controller instead.
		return host.start(Audio369232.class, intent).get();
	}

	/** Picks an item of the context menu that a row's long press opened, and lets nothing else run. */
	private static void choose(int position) {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
	}

	@Test
	public void opensWithItsTitleAndRows() {
		Audio369232 screen = start(new Intent());
		assertEquals("Audio 369232", screen.getSupportActionBar().getTitle());
		RecyclerView rows = ScreenHost.rows(screen);
		// The list has three tracks; child 1 is the second, Tone 2.
		assertEquals(3, rows.getChildCount());
		assertEquals("Tone 2", text(rows.getChildAt(1), R.id.row_title));
		assertEquals("A 554 Hz tone", text(rows.getChildAt(1), R.id.row_description));
	}

	@Test
	public void aTappedRowPlaysWithItsTitleAndTimes() {
		Audio369232 screen = start(new Intent());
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
		// The foreground notification of the player service must follow the tapped track.
		assertEquals("Tone 2", shadowOf(shadowOf(host.player()).getLastForegroundNotification()).getContentTitle());
	}

	@Test
	public void theControlsPauseResumeSkipAndStop() {
		Audio369232 screen = start(new Intent());
		// A plain start auto-plays Tone 1, so pause acts on a playing track.
		host.tap(screen, R.id.pause);
		assertTrue(host.player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// While paused, this screen blinks the current time, so after 500 ms its visibility must
		// have flipped.
		assertNotEquals("the paused time blinks", shown, time.getVisibility());
		host.tap(screen, R.id.play);
		assertTrue(host.player().isPlaying());
		assertEquals("Tone 1", text(screen, R.id.track_title));
		host.tap(screen, R.id.next);
		assertEquals("Tone 2", text(screen, R.id.track_title));
		host.tap(screen, R.id.prev);
		assertEquals("Tone 1", text(screen, R.id.track_title));
		// Stop is an options-menu item; once stopped the title falls back to No track.
		host.menu(screen, R.id.stop);
		assertTrue(host.player().isStopped());
		assertEquals("No track", text(screen, R.id.track_title));
	}

	@Test
	public void movingTheSeekBarSeeksThePlayingTrack() {
		Audio369232 screen = start(new Intent());
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would. 1500 ms shows as 0:01
		// because the display keeps whole seconds.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		host.settle();
		assertTrue(host.player().getPosition() >= 1500);
		assertEquals("0:01", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatShowTheirIconsAndToastsAndAreKept() {
		Audio369232 screen = start(new Intent());
		host.tap(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// The repeat indicator must show the repeat-one icon once ONE_TRACK is on.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		// Tone 1 is two seconds long, so 2.1 s passes its end; with ONE_TRACK it must play again
		// at index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		host.settle();
		assertEquals("the track ends and plays again", 0, host.player().getPlaylist().getCurrentIndex());
		assertTrue(host.player().isPlaying());
		host.tap(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player().getShuffleMode());
		host.menu(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player().getRepeatMode());

		// A notification start doesn't reset the modes, so the new screen's menu must show the
		// ones the player kept.
		Audio369232 next = start(new Intent().putExtra("fromNotification", true));
		assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
		// Tags are set before the screen starts so the info dialog reads them from the asset.
		host.tag(FOLDER + "track1.ogg", "Tone Maker", "Tones", "2026");
		Audio369232 screen = start(new Intent());
		host.contextMenu(screen, 0, "Track info");
		View info = host.infoDialog();
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("2026", text(info, R.id.year_text));
		assertEquals("A 440 Hz tone", text(info, R.id.description_text));

		String stream = host.serve("/stream", 200, "");
		host.serve("/7.html", 200, "<html><body>12,1,40,100,30,128,Live Song</body></html>");
		// Both rows are live streams whose status page is /7.html on the same server. As the
		// checks show, rows of a loaded list are titled First and Second.
		host.loadPlaylist(screen, new String[] { stream, stream + "2" }, new String[] { "LIVE_STREAM", "LIVE_STREAM" });
		host.contextMenu(screen, 0, "Track info");
		info = host.infoDialog();
		// The song, the last field of the status line, goes after the row's title and a blank
		// line.
		assertEquals("First\n\nLive Song", text(info, R.id.title_text));
		// Listeners come from the first field and unique listeners from the fifth, followed by
		// peak from the third, maximum from the fourth and bitrate from the sixth.
		assertEquals("Stream is online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
			text(info, R.id.shoutcast_text));
	}

	@Test
	public void aStreamWhoseLookupFailedIsNotFetchedAgainAndALostAnswerSaysSo() throws Exception {
		ActivityController<Audio369232> controller = host.start(Audio369232.class, new Intent());
		Audio369232 screen = controller.get();
		String stream = host.serve("/stream", 200, "");
		host.loadPlaylist(screen, new String[] { stream, stream + "2" }, new String[] { "LIVE_STREAM", "LIVE_STREAM" });
		host.contextMenu(screen, 0, "Track info");
		// Nothing serves /7.html yet, so the lookup fails and the status view is hidden.
		assertEquals("no status page yet", View.GONE, host.infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
		host.serve("/7.html", 200, "12,1,40,100,30,128,Live Song");
		host.contextMenu(screen, 0, "Track info");
		// A good page is served now, but row 0's failed lookup is kept and not fetched again, so
		// no song is added.
		assertEquals("First", text(host.infoDialog(), R.id.title_text));
		host.contextMenu(screen, 1, "Track info");
		// Row 1 has no earlier lookup, so it fetches the page and shows the song.
		assertEquals("Second\n\nLive Song", text(host.infoDialog(), R.id.title_text));

		ScreenHost.rows(screen).getChildAt(1).performLongClick();
		choose(0);
		// Picks the first item of row 1's menu, then sleeps, without settling, until the screen's
		// pendingItem is cleared. Recreating before the main looper runs makes the answer reach
		// the screen that is gone.
		for (long end = System.currentTimeMillis() + 5000; screen.pendingItem != null && System.currentTimeMillis() < end; ) Thread.sleep(20);
		controller.recreate();
		host.settle();
		assertEquals("the answer came to the screen that is gone", "Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsATrackAsRingtoneNotificationSoundAndAlarm() {
		// Both permissions are granted directly, and the check follows each choice with no
		// waiting, so each default must already be set when contextMenu returns.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		Audio369232 screen = start(new Intent());
		String[] titles = { "Set as ringtone", "Set as notification sound", "Set as alarm sound" };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 3; i++) {
			host.contextMenu(screen, 1, titles[i]);
			assertEquals(host.media.inserted, RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
		}
		assertEquals("Tone 2 set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRingtoneRequestAsksForItsPermissionsAndSaysWhyItCannotBeDone() throws Exception {
		AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		int writeSettings = AppOpsManager.permissionToOpCode(Manifest.permission.WRITE_SETTINGS);
		// With the write-settings op errored, a sound request must first ask to open the settings
		// screen.
		shadowOf(ops).setMode(writeSettings, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio369232 screen = start(new Intent());
		host.contextMenu(screen, 1, "Set as alarm sound");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Setting a sound needs permission to modify system settings. Open the settings screen?",
			text(ask.getWindow().getDecorView(), android.R.id.message));
		// Accepting the dialog and idling the main looper must start the system's write-settings
		// screen for a result.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(ops).setMode(writeSettings, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The op is allowed before the result comes back, so the screen goes on to request the
		// storage permission.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ScreenHost.rows(screen).getChildAt(1).performLongClick();
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The menu was built while a phone was present; the phone is removed before item 1 is
		// picked, and the toast shows the choice is checked again at that time.
		choose(1);
		host.settle();
		assertEquals("This device has no phone, so it has no ringtone to set", ShadowToast.getTextOfLatestToast());
		ScreenHost.rows(screen).getChildAt(1).performLongClick();
		// A menu opened with no phone lists four items, without the ringtone item.
		assertEquals("ringtone is offered with telephony only", 4, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
		ShadowDialog.getLatestDialog().dismiss();

		// With storage removed there is nowhere to save the sound, so a toast says so.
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
		Audio369232 idle = start(new Intent().putExtra("fromNotification", true));
		host.menu(idle, R.id.share);
		// A notification start as the first start plays nothing, so sharing falls back to the
		// app's name.
		assertEquals("Listening to Guru Randhawa", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		Audio369232 screen = start(new Intent());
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
		Audio369232 screen = start(new Intent());
		// This list is not expandable, so refresh is absent while share stays visible.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.share).isVisible());
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingRow() {
		// AutoPlayTrack 2 plays the third row, which starts out of view.
		Audio369232 screen = start(new Intent().putExtra("AutoPlayTrack", 2));
		LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
		assertEquals("the screen shows rows 0 and 1", 1, rows.findLastVisibleItemPosition());
		host.menu(screen, R.id.goto_current_track);
		assertEquals(2, rows.findLastVisibleItemPosition());
	}

	@Test
	public void aFirstStartPlaysTheAutoPlayTrackAndANotificationStartDoesNotRestart() {
		start(new Intent());
		assertEquals("Tone 1", host.player().getNowPlayingText());
		start(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals("Tone 3", host.player().getNowPlayingText());
		// Lets Tone 3 play a second so the later position check can tell a restart from a
		// continuation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		int position = host.player().getPosition();
		start(new Intent());
		assertEquals("a new start leaves what plays", "Tone 3", host.player().getNowPlayingText());
		Audio369232 fromNotification = start(new Intent().putExtra("fromNotification", true));
		// A notification start must not restart playback, so the position has not gone back.
		assertTrue(host.player().getPosition() >= position);
		assertEquals("Tone 3", text(fromNotification, R.id.track_title));
	}

	@Test
	public void theCacheMarksRowsAndADownloadedTrackPlaysFromItsFile() throws Exception {
		Audio369232 screen = start(new Intent());
		// Row 0 shows PLAYING because the plain start auto-plays it.
		assertEquals("PLAYING", text(ScreenHost.rows(screen).getChildAt(0), R.id.row_status));
		String song = host.serve("/song.ogg", 200, "not really ogg");
		host.loadPlaylist(screen, new String[] { song, "x" }, new String[] { "REMOTE", "REMOTE" });
		// Downloads the served file through the cache service, then settles so the download can
		// finish.
		host.service(AudioCacheService.class).get().download(song);
		host.settle();
		assertTrue(host.service(AudioCacheService.class).get().getCacheItem(song).cached);
		// Makes the player fail on the URL itself, so the row can only play from the cached file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(song), new IOException("offline"));
		ScreenHost.rows(screen).getChildAt(0).performClick();
		host.settle();
		assertTrue(host.player().isPlaying());
		assertEquals("First", text(screen, R.id.track_title));
	}

	@Test
	public void recreationKeepsTheTrackTheInfoDialogAndALookupInProgress() throws Exception {
		// Tags track 3 so the lookup started below has an artist to show after recreation.
		host.tag(FOLDER + "track3.ogg", "Tone Maker", "Tones", "2026");
		ActivityController<Audio369232> controller = host.start(Audio369232.class, new Intent());
		host.contextMenu(controller.get(), 1, "Track info");
		host.infoDialog();
		// Recreates the screen while row 1's info dialog is showing.
		controller.recreate();
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone 2", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals("Tone 1", text(controller.get(), R.id.track_title));
		assertTrue(host.player().isPlaying());
		assertFalse(controller.get().isFinishing());

		ScreenHost.rows(controller.get()).getChildAt(2).performLongClick();
		// Starts row 2's info lookup and recreates at once, with no settling, so the lookup is
		// still running when the screen is replaced.
		choose(0);
		controller.recreate();
		assertEquals("a lookup in progress goes on", "Tone Maker", text(host.infoDialog(), R.id.artist_text));
	}
}
