/*
 * Drives AudioService in Robolectric the way the screens do, and checks what it broadcasts and
 * where it leaves the shared playlist. setUp creates the service, binds it to reach the instance,
 * and gives it the playlist built from the Audio368965 resource arrays. A LocalBroadcastManager
 * receiver records each player broadcast as a short string. send delivers one action intent and
 * idles the main looper; endTrack moves the clock past the 2 s track length so track completion
 * runs. The tests compare the recorded strings and the playlist index across playback, repeat and
 * shuffle modes, a failing source, and playlists handed over by the managers.
 */
package com.selreria.gururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService, started and bound the way the screens do it; the host's MediaPlayer plays 2 s tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the player's action, broadcast and extra names, followed by "audio.action.",
	 * "broadcast." or "extra.".
	 */
	private static final String P = "com.example.gururandhawa.";
	/**
	 * setUp registers an IOException for this source, so it is the one source whose setDataSource
	 * fails.
	 */
	private static final String BROKEN = "http://127.0.0.1:9/broken.ogg";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; send and endTrack clear it before they run.
	 */
	private final List<String> received = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@SuppressWarnings("unchecked")
	@Before
	public void setUp() {
		// Every source reports 2000 ms, which endTrack's 2100 ms and the getDuration assertion
		// depend on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The message "refused" comes back inside the ERROR broadcast checked in
		// aTrackWhoseSourceFailsSendsAnError.
		ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("refused"));
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) filter.addAction(P + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Keeps the text after the last dot, so a STATE_CHANGED broadcast with STATE
				// "Playing" is recorded as "STATE_CHANGED:Playing".
				String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
				for (String extra : new String[] { "STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE" }) {
					// An extra with an empty value still adds the colon, which is why a stop reads
					// "NOW_PLAYING_TEXT_CHANGED:".
					if (i.hasExtra(P + "extra." + extra)) name += ":" + i.getExtras().get(P + "extra." + extra);
				}
				received.add(name);
			}
		}, filter);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.storageKey = "Audio368965/playlist_836034_702461_368965";
		expander.playlistId = "com.selreria.gururandhawa.Audio368965";
		playlist = expander.fromResources(context, R.array.Audio368965_track_files, R.array.Audio368965_track_titles,
			R.array.Audio368965_track_descriptions, R.array.Audio368965_track_types).build();
		controller = Robolectric.buildService(AudioService.class).create();
		// Takes the instance out of the ServiceBinder's serviceReference, so tests can call the
		// service's methods directly while commands still go through startCommand.
		service = ((ServiceBinder<AudioService>) controller.get().onBind(new Intent(P + "audio.action.START"))).serviceReference.get();
		// The tests read this same object's current index after each command.
		service.setPlaylist(playlist);
	}

	/** Sends an action as the screens do and returns the broadcasts that follow. */
	private String send(String action, int track) {
		received.clear();
		Intent intent = new Intent(action, null, context, AudioService.class);
		// -2 omits TRACK_INDEX entirely; -1 is still sent as a value.
		if (track != -2) intent.putExtra(P + "extra.TRACK_INDEX", track);
		controller.withIntent(intent).startCommand(0, 1);
		// Idles without advancing the clock, so a playing track does not reach its end inside
		// send.
		shadowOf(Looper.getMainLooper()).idle();
		return String.join(" ", received);
	}

	/** Plays on past the end of the current track. */
	private String endTrack() {
		received.clear();
		// 2100 ms is 100 ms past the 2000 ms track length, so completion and the next play or stop
		// it triggers all run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return String.join(" ", received);
	}

	@Test
	public void playsPausesResumesSeeksAndMovesThroughTheList() {
		assertEquals("STATE_CHANGED:Preparing TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED:Tone 2 STATE_CHANGED:Playing",
			send(service.getPlayAction(), 1));
		assertEquals(2000, service.getDuration());
		// The foreground notification must reopen the Audio368965 screen and flag that it came
		// from the notification.
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.selreria.gururandhawa.Audio368965", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		assertEquals("STATE_CHANGED:Paused", send(service.getPauseAction(), -2));
		// Resuming the same index reports only Playing, with no new Preparing or TRACK_CHANGED.
		assertEquals("STATE_CHANGED:Playing", send(service.getPlayAction(), 1));
		received.clear();
		// seekTo is called directly, not through an intent, and its POSITION_CHANGED broadcast is
		// delivered once the looper idles.
		service.seekTo(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("POSITION_CHANGED:1500", String.join(" ", received));
		assertTrue(service.getPosition() >= 1500);

		send(service.getNextAction(), -2);
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getPreviousAction(), -2);
		assertEquals(1, playlist.getCurrentIndex());
		// Stop clears the now-playing text, after which getPosition reports -1.
		assertEquals("STATE_CHANGED:Stopped NOW_PLAYING_TEXT_CHANGED:", send(service.getStopAction(), -2));
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatAndShuffleModes() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// ONE_TRACK replays index 1, so Tone 2 comes again and the index stays 1.
		assertTrue(endTrack().contains("Tone 2"));
		assertEquals(1, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		// ALL_TRACKS wraps from index 2 back to 0, which is Tone 1.
		assertTrue(endTrack().contains("Tone 1"));
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		// With OFF, the end of index 2 stops playback instead of wrapping.
		assertTrue(endTrack().contains("STATE_CHANGED:Stopped"));

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		send(service.getPlayAction(), -1);
		Set<Integer> played = new HashSet<>();
		// Records each index while still playing, then ends that track; three distinct indices
		// followed by a stop show each track played once.
		for (int i = 0; i < 3 && service.isPlaying(); i++, endTrack()) played.add(playlist.getCurrentIndex());
		assertEquals(3, played.size());
		assertTrue(service.isStopped());
	}

	@Test
	public void aTrackWhoseSourceFailsSendsAnError() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("remote", "Remote");
		service.setPlaylist(expander.expand(new String[] { BROKEN }, new String[] { "Broken" }, new String[] { "" }, new String[] { "REMOTE" }).build());
		String broadcasts = send(service.getPlayAction(), 0);
		// The expected text is unable_to_play formatted with the title and the IOException
		// message; the recorded broadcasts are the failure message.
		assertTrue(broadcasts, broadcasts.contains("ERROR:" + context.getString(R.string.unable_to_play, "Broken", "refused")));
		assertTrue(service.isStopped());
	}

	@Test
	public void theManagersKeepThePlayingTrackAndTheCachesAutoPlayLoadsItsPlaylist() throws Exception {
		send(service.getPlayAction(), 2);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		Playlist reloaded = expander.fromResources(context, R.array.Audio368965_track_files, R.array.Audio368965_track_titles,
			R.array.Audio368965_track_descriptions, R.array.Audio368965_track_types).build();
		// A newly built playlist with the playing playlist's id takes over its current index 2.
		AudioService.onPlaylistLoaded(reloaded);
		assertEquals(2, reloaded.getCurrentIndex());

		// Playing a track of the unheld playlist "other" fires its PendingIntent, starting the
		// Audio368974 manager with LOAD rather than playing at once.
		Intent load = new Intent("LOAD", null, context, Audio368974_PlaylistManager.class);
		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
			.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "other")
			.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 2);
		assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		Playlist other = new Playlist.PlaylistExpander("other", "Other").expand(new String[] { "track3.ogg", "track1.ogg" },
			new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "ASSET", "ASSET" }).build();
		other.folder = playlist.folder;
		// Standing in for that manager's result, the loaded "other" playlist becomes the service's
		// playlist and starts its index 1, titled "B".
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(other, service.getPlaylist());
		assertEquals("B", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
