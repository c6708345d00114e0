package com.selreria.gururandhawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Robolectric's part as the screens' host: it runs the services that a screen starts or binds
 * (Robolectric only records those requests), plays every track for 2 s, keeps a media store, and
 * serves files over HTTP on this machine.
 */
class ScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	final MediaStoreProvider media = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private HttpServer server;

	/** The platform's media store answers an inserted row's MIME type, which RingtoneManager checks. */
	public static class MediaStoreProvider extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();
		Uri inserted;
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return inserted = ContentUris.withAppendedId(uri, rows.size()); }
		@Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
	}

	ScreenHost() {
		// Each test is a new start of the app, whose process holds no cache map yet.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// A file's data source is named by its path and offset, as a test can name it too.
		DataSource.setFileDescriptorTransform(ScreenHost::pathOf);
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).get().onBind(null));
		Intent cache = new Intent(app, AudioCacheService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).get().onBind(cache));
	}

	private static String pathOf(FileDescriptor fd, long offset) {
		try {
			Field field = FileDescriptor.class.getDeclaredField("fd");
			field.setAccessible(true);
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))) + "@" + offset;
		} catch (ReflectiveOperationException | IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Gives an asset the tags that MediaMetadataRetriever reads from it. */
	void tag(String asset, String artist, String album, String year) throws IOException {
		try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
			DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
			ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
			ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, year);
		}
	}

	/** Serves the path's body on 127.0.0.1, in place of what it served before, and returns its URL; status 0 refuses the path. */
	String serve(String path, int status, String body) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		byte[] bytes = body.getBytes("UTF-8");
		try {
			server.removeContext(path);
		} catch (IllegalArgumentException e) {
			// not served yet
		}
		server.createContext(path, x -> {
			x.sendResponseHeaders(status == 0 ? 404 : status, status == 0 ? -1 : bytes.length);
			if (status != 0) x.getResponseBody().write(bytes);
			x.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Ends the screens and services, as the end of the app's process does: their receivers leave
	 * LocalBroadcastManager, which outlives a test.
	 */
	void stop() {
		for (ActivityController<? extends Activity> screen : screens) {
			if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : services.values()) service.destroy();
		if (server != null) server.stop(0);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> ServiceController<T> service(Class<T> type) {
		return (ServiceController<T>) services.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create());
	}

	/** Starts a screen as the launcher does, with the intent's extras. */
	<T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		settle();
		return controller;
	}

	/** Runs what is pending: main looper tasks, started services and their worker threads. */
	@SuppressWarnings("unchecked")
	void settle() {
		for (int quiet = 0; quiet < 5; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowApp.getNextStartedService();
			// Robolectric lists the screens' bind intents with the started ones; a bind starts nothing.
			if (started != null && (started.getAction() == null ? started.getComponent().getClassName().equals(AudioCacheService.class.getName())
					: started.getAction().endsWith(".audio.action.START"))) {
				continue;
			}
			if (started != null) {
				quiet = 0;
				try {
					service((Class<? extends Service>) Class.forName(started.getComponent().getClassName())).withIntent(started).startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				continue;
			}
			// AsyncTasks and the services' worker threads may still be at work.
			boolean working = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			for (Thread worker : Thread.getAllStackTraces().keySet()) {
				working |= worker.getName().startsWith("IntentService[") && worker.getState() == Thread.State.RUNNABLE;
			}
			quiet = working ? 0 : quiet + 1;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	AudioService player() {
		return service(AudioService.class).get();
	}

	/** Presses a screen's button. */
	void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	/** Chooses an item of a screen's options menu. */
	void menu(Activity screen, int id) {
		shadowOf(screen).clickMenuItem(id);
		settle();
	}

	/** The track-info dialog's view, once the lookup it waits for has reported. */
	View infoDialog() {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
			settle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null) return dialog.findViewById(R.id.scrollview);
		}
		throw new AssertionError("no track info");
	}

	/**
	 * Has a screen's manager load a playlist file of two tracks, "First" and "Second", that the
	 * test writes, as a later start or the cache's auto-play does, and waits for the screen to show it.
	 */
	void loadPlaylist(Activity screen, String[] uris, String[] types) throws IOException {
		String name = screen.getClass().getSimpleName();
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(screen.getClass().getName(), "Test").expand(uris,
			new String[] { "First", "Second" }, new String[] { "one", "two" }, types).build()).write(app, name + "_playlist.json");
		app.startService(new Intent("com.example.gururandhawa." + name + ".PlaylistManager.action.LOAD").setClassName(app, screen.getClass().getName() + "_PlaylistManager")
			.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", name + "_playlist.json"));
		for (long end = System.currentTimeMillis() + 5000; !"First".equals(text(rows(screen).getChildAt(0), R.id.row_title)) && System.currentTimeMillis() < end; ) {
			settle();
		}
	}

	/** The rows the list shows, laid out as on a phone's screen. */
	static RecyclerView rows(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	/** Long-presses a row and picks the context menu's item of that title. */
	void contextMenu(Activity screen, int row, String title) {
		Dialog before = ShadowDialog.getLatestDialog();
		rows(screen).getChildAt(row).performLongClick();
		if (ShadowDialog.getLatestDialog() == before) throw new AssertionError("no context menu");
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (((MenuItem) list.getItemAtPosition(i)).getTitle().toString().equals(title)) {
				list.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no " + title + " in the context menu");
	}
}
