package com.selreria.gururandhawa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class Blinker {
	private static final long PERIOD_MILLIS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			if (running) handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (running) return;
		running = true;
		handler.post(loop);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
