package com.selreria.gururandhawa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, "/7.html" on the stream's server.
 */
public class Downloader extends TrackInfoTask<String, AudioInfo> {
	/** The page could not be read. */
	static final int ERROR_CONNECTION = -1;
	/** The page was not a status page. */
	static final int ERROR_PAGE = -3;

	/**
	 * Gets the status, or first the failure and its code with the stream's uri and then
	 * AudioInfo.empty(); either may come on any thread.
	 */
	public interface LoadListener {
		void onAudioInfo(AudioInfo info);
		void onFilenameResult(String uri, int status);
	}

	private final LoadListener listener;

	public Downloader(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioInfo doInBackground(String... uris) {
		AudioInfo info;
		int status = ERROR_PAGE;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// SHOUTcast answers only browsers with the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) page.write(buffer, 0, n);
			} finally {
				connection.disconnect();
			}
			info = AudioInfo.parse(page.toString("UTF-8"));
		} catch (IOException e) {
			info = null;
			status = ERROR_CONNECTION;
		}
		if (isCancelled()) return null;
		if (info == null) {
			listener.onFilenameResult(uris[0], status);
			info = AudioInfo.empty();
		}
		listener.onAudioInfo(info);
		return info;
	}
}
