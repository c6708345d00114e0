/*
 * Runs the same scenarios against each of the five screens' playlist managers, started with the
 * intents their screens send. run registers a receiver for the manager's five broadcasts, starts a
 * fresh manager with each intent after prefixing its action, then polls the main looper until the
 * expected number of broadcasts arrive or 10 s pass, and destroys the manager. Playlists go in and
 * out through each manager's static setter and getter, reached by reflection in call. Before an
 * expand or load, seed gives the manager an empty playlist carrying the screen's storage key and
 * id.
 */
package com.selreria.gururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Each playlist manager, started with its screen's own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Extra names are shared by every manager, while actions and broadcasts carry the screen
	 * number.
	 */
	private static final String EXTRA = "com.example.gururandhawa.PlaylistManager.extra.";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();

	/**
	 * Pairs of screen number and manager class; each test repeats its checks for every pair.
	 */
	private static final Object[][] MANAGERS = {
		{ "368965", Audio368965_PlaylistManager.class },
		{ "368974", Audio368974_PlaylistManager.class },
		{ "369034", Audio369034_PlaylistManager.class },
		{ "369232", Audio369232_PlaylistManager.class },
		{ "369266", Audio369266_PlaylistManager.class },
	};

	/** Sends the intents to one new manager and returns its broadcasts once count have come. */
	private List<Intent> run(String screen, Class<? extends Service> manager, int count, Intent... intents) throws InterruptedException {
		// For screen 368974, an intent with action LOAD becomes
		// com.example.gururandhawa.Audio368974.PlaylistManager.action.LOAD.
		String prefix = "com.example.gururandhawa.Audio" + screen + ".PlaylistManager.";
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) filter.addAction(prefix + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		received.clear();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) { received.add(intent); }
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
		int id = 1;
		for (Intent intent : intents) {
			// Start ids count up from 1, so several intents reach the same instance in order.
			intent.setClass(context, manager);
			intent.setAction(prefix + "action." + intent.getAction());
			controller.withIntent(intent).startCommand(0, id++);
		}
		// Results may come from other threads, so this polls every 10 ms; a timeout shows up as
		// too few names in the comparison.
		for (long end = System.currentTimeMillis() + 10000; received.size() < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// LocalBroadcastManager is application-wide, so unregistering keeps later runs' broadcasts
		// out of this list, and destroy gives the next run a fresh manager.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		controller.destroy();
		// Copied because the next run clears received.
		return new ArrayList<>(received);
	}

	private static Intent intent(String action, String filename) {
		return new Intent(action).putExtra(EXTRA + "FILENAME", filename);
	}

	private static String names(List<Intent> broadcasts) {
		StringBuilder s = new StringBuilder();
		for (Intent i : broadcasts) {
			s.append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
			// Only STATUS is appended, e.g. "PLAYLIST_NOT_LOADED:STALE".
			if (i.hasExtra(EXTRA + "STATUS")) s.append(':').append(i.getStringExtra(EXTRA + "STATUS"));
			s.append(' ');
		}
		return s.toString().trim();
	}

	private Intent expand(String screen, String filename) throws Exception {
		// SAVE_AFTER_EXPANDING makes expand also save, giving "PLAYLIST_EXPANDED PLAYLIST_SAVED".
		Intent expand = intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		String[] arrays = { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" };
		String[] names = { "files", "titles", "descriptions", "types" };
		for (int i = 0; i < 4; i++) {
			// Resolves the screen's own arrays by name, such as Audio368974_track_titles.
			expand.putExtra(EXTRA + arrays[i] + "_RES_ID", context.getResources().getIdentifier("Audio" + screen + "_track_" + names[i], "array", context.getPackageName()));
		}
		return expand;
	}

	/** Calls the manager's static playlist setter or getter, which M34 names differently. */
	private static Playlist call(Class<?> manager, String name, Object... playlist) throws Exception {
		for (String n : new String[] { name + "CurrentPlaylist", name + "LoadedPlaylist" }) {
			try {
				// A setter is looked up with one Playlist parameter, a getter with none, and both
				// are invoked statically; a setter's result is null.
				return (Playlist) manager.getDeclaredMethod(n, playlist.length == 0 ? new Class<?>[0] : new Class<?>[] { Playlist.class }).invoke(null, playlist);
			} catch (NoSuchMethodException e) {
				// the other name
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void seed(Class<?> manager, String screen) throws Exception {
		// No Context is passed because only build() is called, giving an empty playlist whose
		// storage key and id the later assertions check.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander((Context) null);
		seed.storageKey = "Audio" + screen + "/playlist_836034_702461_" + screen;
		seed.playlistId = "com.selreria.gururandhawa.Audio" + screen;
		call(manager, "set", seed.build());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void expandSavesThenLoadReadsTheFileBackWithItsStatus() throws Exception {
		for (Object[] m : MANAGERS) {
			String screen = (String) m[0];
			Class<? extends Service> manager = (Class<? extends Service>) m[1];
			String file = "Audio" + screen + "_playlist.json";
			seed(manager, screen);
			assertEquals(screen, "PLAYLIST_EXPANDED PLAYLIST_SAVED", names(run(screen, manager, 2, expand(screen, file))));
			Playlist expanded = call(manager, "get");
			assertEquals(3, expanded.size());
			// The expanded playlist's folder is the seed's storage key.
			assertEquals("Audio" + screen + "/playlist_836034_702461_" + screen, expanded.folder);

			// Re-seeding makes the tracks checked next come from the saved file, which a 60000 ms
			// maximum age accepts.
			seed(manager, screen);
			List<Intent> loaded = run(screen, manager, 1, intent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
			assertEquals(screen, "PLAYLIST_LOADED", names(loaded));
			assertEquals("com.selreria.gururandhawa.Audio" + screen, loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			Playlist playlist = call(manager, "get");
			assertEquals("Tone 2", playlist.getItem(1).title);
			assertEquals("A 659 Hz tone", playlist.getItem(2).description);
			assertEquals(expanded.folder, playlist.folder);

			Thread.sleep(5);
			// After 5 ms, a maximum age of 1 ms makes the same file STALE.
			assertEquals(screen, "PLAYLIST_NOT_LOADED:STALE", names(run(screen, manager, 1, intent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L))));
			assertEquals(screen, "PLAYLIST_NOT_LOADED:NOT_FOUND", names(run(screen, manager, 1, intent("LOAD", "missing.json"))));
			// An empty filename gives an ERROR broadcast, while a missing file or unparsable
			// content gives PLAYLIST_NOT_LOADED.
			assertEquals(screen, "ERROR:ERROR_LOADING", names(run(screen, manager, 1, intent("LOAD", ""))));
			Files.write(context.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes("UTF-8"));
			assertEquals(screen, "PLAYLIST_NOT_LOADED:ERROR_LOADING", names(run(screen, manager, 1, intent("LOAD", "bad.json"))));

			assertEquals(screen, "PLAYLIST_SAVED", names(run(screen, manager, 1, intent("SAVE", "copy.json"))));
			assertEquals(screen, "ERROR:ERROR_SAVING", names(run(screen, manager, 1, intent("SAVE", ""))));
			assertTrue(context.getFileStreamPath("copy.json").exists());

			// A cancelled manager stops whatever it is asked next.
			assertEquals(screen, "ERROR:CANCELLED_LOADING", names(run(screen, manager, 1, new Intent("CANCEL"), intent("LOAD", file))));
			// A cancelled expand reports once, then the manager takes the next request.
			assertEquals(screen, "ERROR:CANCELLED_EXPANDING PLAYLIST_SAVED", names(run(screen, manager, 2, new Intent("CANCEL"), expand(screen, file), intent("SAVE", "copy.json"))));
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void expandHandsThePlayingTrackToTheExpandedList() throws Exception {
		// One player stays alive for all screens, each making its own playlist the playing one.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		for (Object[] m : MANAGERS) {
			String screen = (String) m[0];
			Class<? extends Service> manager = (Class<? extends Service>) m[1];
			seed(manager, screen);
			run(screen, manager, 2, expand(screen, "x.json"));
			Playlist playing = call(manager, "get");
			playing.setCurrentIndex(1);
			player.get().setPlaylist(playing);
			run(screen, manager, 2, expand(screen, "x.json"));
			// The second expand builds a new list that keeps index 1 of the list playing in the
			// service.
			assertEquals(screen, 1, call(manager, "get").getCurrentIndex());
		}
		player.destroy();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void expandWithoutAPlaylistIsAnError() throws Exception {
		for (Object[] m : MANAGERS) {
			String screen = (String) m[0];
			Class<? extends Service> manager = (Class<? extends Service>) m[1];
			// (Object) null makes the varargs array hold one null, so the setter is found and
			// clears the playlist.
			call(manager, "set", (Object) null);
			assertEquals(screen, "ERROR:ERROR_EXPANDING", names(run(screen, manager, 1, expand(screen, "x.json"))));
		}
	}

	@Test
	public void anExpandableEntryIsReadInTrackByTrack() throws Exception {
		// Port 0 lets the system pick a free port; the list has one entry titled by EXTINF, a
		// blank line, and one untitled absolute URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] m3u = "#EXTM3U\n#EXTINF:10,First\none.ogg\n\nhttp://127.0.0.1:1/two.ogg\n".getBytes("UTF-8");
		server.createContext("/list.m3u", x -> {
			x.sendResponseHeaders(200, m3u.length);
			x.getResponseBody().write(m3u);
			x.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
			Playlist p = new Playlist.PlaylistExpander("id", "title").expand(new String[] { "a.ogg", url },
				new String[] { "A", "List" }, new String[] { "", "d" }, new String[] { "ASSET", "PLAYLIST" }).build();
			// The PLAYLIST entry expands in place: the asset plus two tracks from the list, 3 in
			// all.
			assertEquals(3, p.size());
			assertEquals("First", p.getItem(1).title);
			// A relative entry resolves against the list's URL.
			assertEquals(url.replace("list.m3u", "one.ogg"), p.getItem(1).uri);
			// The untitled entry takes the list entry's own title.
			assertEquals("List", p.getItem(2).title);
			assertEquals(AudioItem.Source.REMOTE, p.getItem(2).source);
		} finally {
			// Stopped in finally so the server ends even when an assertion fails.
			server.stop(0);
		}
		// None of the Audio368965 track types is expandable.
		assertFalse(Playlist.isExpandable(context, R.array.Audio368965_track_types, R.array.Audio368965_track_files));
	}
}
