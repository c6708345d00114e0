package com.selreria.gururandhawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's part as the screens' host: it runs the services that a screen starts or binds
 * (Robolectric only records those requests), and lets tracks play for 2 s.
 */
class ScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	ScreenHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).get().onBind(null));
		Intent cache = new Intent(app, AudioCacheService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).get().onBind(cache));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> ServiceController<T> service(Class<T> type) {
		return (ServiceController<T>) services.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create());
	}

	/** Starts a screen as the launcher does, with the intent's extras. */
	<T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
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
			quiet++;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The rows the list shows, laid out as on a phone's screen. */
	static RecyclerView rows(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list;
	}
}
