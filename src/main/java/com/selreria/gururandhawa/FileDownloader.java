/*
 * Each start command queues one job on a single worker thread, so downloads run strictly in
 * arrival order and each job ends with stopSelf(startId). A CANCEL is recorded in cancelTimes at
 * once on the calling thread, and the worker reads that shared map before starting a download and
 * before every buffer. copy() streams the body into the file and reports PROGRESS, and download()
 * turns its outcome into the final broadcast.
 */
package com.selreria.gururandhawa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread. It
 * broadcasts DOWNLOADING, then PROGRESS, and ends every download with exactly one DOWNLOADED,
 * CANCELLED or ERROR; each broadcast carries the request's extras. The CANCEL action stops the
 * downloads of FROM_URI requested before its TIMESTAMP, queued or running.
 */
public class FileDownloader extends Service {
	private static final String P = "com.example.audioplayer.";
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Maps a FROM_URI to the TIMESTAMP of the last CANCEL received for it; it is written on the
	 * calling thread and read on the worker, hence a concurrent map.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final boolean cancel = (P + "FileDownloader.action.CANCEL").equals(intent.getAction());
		if (cancel) {
			// Recorded here, not in the queued job, because the single worker is busy with the
			// running download and would only reach a queued CANCEL after that download had ended.
			cancelTimes.put(intent.getStringExtra(P + "extra.FROM_URI"), intent.getLongExtra(P + "extra.TIMESTAMP", 0));
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (!cancel) {
					download(intent);
				}
				// Stops the service only if no later start command has arrived, so it keeps
				// running while jobs remain queued.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(P + "extra.FROM_URI"));
		// A request is cancelled when the CANCEL's time is at or after its own: with TIMESTAMP
		// 1000, a CANCEL at 1000 stops it, while a later request at 1500 still runs; a missing
		// timestamp counts as 0.
		return (cancelTime != null) && (cancelTime >= request.getLongExtra(P + "extra.TIMESTAMP", 0));
	}

	private Intent reply(String event, Intent request) {
		return new Intent(P + "FileDownloader.broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void download(Intent request) {
		String result = "CANCELLED";
		String error = null;
		File file = new File(request.getStringExtra(P + "extra.TO_PATH"));
		if (!isCancelled(request)) {
			send(reply("DOWNLOADING", request));
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(P + "extra.FROM_URI")).openConnection();
				try {
					String accept = request.getStringExtra(P + "extra.ACCEPT_HEADER");
					if (accept != null) {
						connection.setRequestProperty("Accept", accept);
					}
					ArrayList<String> unacceptable = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
					// A null content type becomes "null", and parameters are cut off, so
					// "audio/mpeg; charset=x" is compared as "audio/mpeg".
					String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
					} else if ((unacceptable != null) && unacceptable.contains(type)) {
						error = "Unacceptable content type " + type;
					} else if (copy(connection, request, file)) {
						result = "DOWNLOADED";
					}
				} finally {
					connection.disconnect();
				}
			} catch (Exception e) {
				error = e.toString();
			}
		}
		// Any error outranks the default; a copy stopped by a CANCEL leaves result at CANCELLED.
		if (error != null) {
			result = "ERROR";
		}
		// Removes the partial file after a cancel or error.
		if (!"DOWNLOADED".equals(result)) {
			file.delete();
		}
		send(reply(result, request).putExtra(P + "extra.ERROR_MESSAGE", error));
	}

	/**
	 * Copies the response into the file with a PROGRESS at most every half second and at the end.
	 * False when a CANCEL stopped it.
	 */
	private boolean copy(HttpURLConnection connection, Intent request, File file) throws Exception {
		// Is -1 when the server sends no length, so TOTAL_BYTES may be -1.
		long total = connection.getContentLength();
		long done = 0;
		long last = 0;
		byte[] buffer = new byte[8192];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			for (int n = 0; n >= 0; ) {
				if (isCancelled(request)) {
					return false;
				}
				n = in.read(buffer);
				if (n > 0) {
					out.write(buffer, 0, n);
					done += n;
				}
				long now = System.currentTimeMillis();
				// last starts at 0, so the first pass always sends PROGRESS; n < 0 forces one at
				// end of stream.
				if ((n < 0) || (now - last >= 500)) {
					last = now;
					send(reply("PROGRESS", request).putExtra(P + "extra.PROGRESS_BYTES", done).putExtra(P + "extra.TOTAL_BYTES", total));
				}
			}
		}
		return true;
	}
}
