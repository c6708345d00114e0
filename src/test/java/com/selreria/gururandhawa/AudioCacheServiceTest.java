/*
 * Drives AudioCacheService through start intents and its binder, downloading from a local HTTP
 * server on a free loopback port. A LocalBroadcastManager receiver collects the service's
 * broadcasts into received. await idles the main looper, runs any service the code started, and
 * polls until a condition holds or ten seconds pass. The single test downloads two files, deletes
 * one and fails on a missing one. It checks that the cache is saved under the chosen file name,
 * then has a second instance merge that file and remove it.
 */
package com.selreria.gururandhawa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** AudioCacheService driven by the screens' intents and its binder, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * P prefixes the actions and extras the service broadcasts; G prefixes those sent to it.
	 */
	private static final String P = "com.example.audioplayer.";
	private static final String G = "com.example.gururandhawa.";
	private static final byte[] ONE = "first track bytes".getBytes();
	/**
	 * Twenty thousand zero bytes, larger than ONE, so the two files cannot be confused.
	 */
	private static final byte[] TWO = new byte[20000];
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver and searched by await; matches are removed so each broadcast is taken
	 * only once.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * One controller per service class, so a repeated start reaches the instance already created,
	 * as with a running service.
	 */
	private final Map<Class<? extends Service>, ServiceController<? extends Service>> helpers = new HashMap<>();
	/**
	 * Shared by send and await, so every startCommand gets a new, rising id.
	 */
	private int startId;
	private HttpServer server;

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Idles the main looper and runs the services that were started, as the system would, until done. */
	private void await(BooleanSupplier done) throws Exception {
		// The 10 ms sleep between passes lets the download threads run; the loop gives up after
		// 10000 ms.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			// Takes one started service per pass, and later passes pick up the rest.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null) {
				Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				helpers.computeIfAbsent(cls, c -> Robolectric.buildService(c).create()).withIntent(started).startCommand(0, ++startId);
			}
			if (done.getAsBoolean()) return;
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a broadcast with the action whose extra has the value, and takes it. */
	private Intent await(String action, String extra, String value) throws Exception {
		// The lambda cannot assign a local, so the match is passed out through this one-slot
		// array.
		Intent[] hit = new Intent[1];
		await(() -> {
			for (Intent i : received) {
				if (i.getAction().equals(P + action) && value.equals(i.getStringExtra(P + "extra." + extra))) {
					// Returning right after the removal keeps the for-each from going on over the
					// changed list.
					received.remove(i);
					hit[0] = i;
					return true;
				}
			}
			return false;
		});
		return hit[0];
	}

	private AudioCacheService start(ServiceController<AudioCacheService> controller) {
		// Creates the service, binds it and reads the instance back from the ServiceBinder, so
		// tests call its methods directly.
		return (AudioCacheService) ((ServiceBinder<?>) controller.create().get().onBind(new Intent(context, AudioCacheService.class))).serviceReference.get();
	}

	private void send(ServiceController<AudioCacheService> controller, String action, String uri) {
		// The action and FROM_URI extra take the G prefix, unlike the P-prefixed broadcasts.
		controller.withIntent(new Intent(G + "AudioCache.action." + action, null, context, AudioCacheService.class).putExtra(G + "extra.FROM_URI", uri)).startCommand(0, ++startId);
	}

	@Test
	public void downloadsDeletesSavesAndMerges() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new start of the app, whose process holds no cache map yet
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// Port 0 makes the system choose a free port, which base reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/one.mp3") ? ONE : path.equals("/two.mp3") ? TWO : null;
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Any path other than the two files gets 404, with length -1 so no body is sent.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		String one = base + "/one.mp3", two = base + "/two.mp3", missing = base + "/missing.mp3";
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		// The filter takes progress and the five cache broadcasts checked below.
		for (String b : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" }) filter.addAction(P + "AudioCache.broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) { received.add(intent); }
		}, filter);

		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class);
		AudioCacheService service = start(first);
		send(first, "DOWNLOAD", one);
		Map<String, String> paths = new HashMap<>();
		for (String uri : new String[] { one, two }) {
			// Every download must report progress of 0 bytes or more before its DOWNLOADED
			// broadcast gives its path.
			assertTrue(await("FileDownloader.broadcast.PROGRESS", "FROM_URI", uri).getLongExtra(P + "extra.PROGRESS_BYTES", -1) >= 0);
			paths.put(uri, await("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
			if (uri.equals(one)) {
				// A download made before the first cache file is chosen stays in it, after its loader finds no file.
				service.setCurrentCache("Audio1_cache.dat");
				// The error from loading the absent cache file is awaited before the second
				// download starts.
				await("AudioCache.broadcast.ERROR", "FILE", "");
				send(first, "DOWNLOAD", two);
			}
			// Both files count as downloaded and cached, and the service reports the same paths
			// the broadcasts gave.
			assertTrue(service.isDownloaded(uri) && service.getCacheItem(uri).cached);
			assertEquals(paths.get(uri), service.getPath(uri));
		}
		assertArrayEquals(ONE, Files.readAllBytes(new File(paths.get(one)).toPath()));
		assertArrayEquals(TWO, Files.readAllBytes(new File(paths.get(two)).toPath()));
		// The downloads are saved to the cache file chosen during the first one.
		await("AudioCache.broadcast.SAVED", "FILENAME", "Audio1_cache.dat");
		File saved = context.getFileStreamPath("Audio1_cache.dat");
		assertTrue(saved.exists());

		// Deleting the second file removes it from disk and clears its cached flag.
		send(first, "DELETE", two);
		await("AudioCache.broadcast.DELETED", "FROM_URI", two);
		assertFalse(new File(paths.get(two)).exists());
		assertFalse(service.getCacheItem(two).cached);

		send(first, "DOWNLOAD", missing);
		// The missing file fails with a message naming 404, its item is marked ERROR and the cache
		// is saved again.
		assertTrue(await("AudioCache.broadcast.ERROR", "FILE", missing).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(missing).status);
		await("AudioCache.broadcast.SAVED", "FILENAME", "Audio1_cache.dat");
		first.destroy();

		// A new instance takes the saved file in by merging it into its own current cache.
		ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class);
		AudioCacheService next = start(second);
		// The new instance keeps its own current cache and takes the saved one in by merging.
		next.setCurrentCache("audio_cache.dat");
		next.mergeAndDelete("Audio1_cache.dat");
		await("AudioCache.broadcast.LOADED", "FILENAME", "Audio1_cache.dat");
		assertTrue(next.getCacheItem(one).cached);
		assertEquals(paths.get(one), next.getPath(one));
		// After the merge the deleted file still counts as downloaded while its item is not
		// cached.
		assertTrue(next.isDownloaded(two) && !next.getCacheItem(two).cached);
		// The merged file is removed after the merge, so the test waits until it no longer exists.
		await(() -> !saved.exists());
		second.destroy();
	}
}
