package com.selreria.gururandhawa;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its play order, current track and play modes.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlaylistSource { AUTOMATIC }
	/** MANUAL is a user's previous or next; TRACK_ENDED is the end of a track. */
	public enum AdvanceTrigger { MANUAL, TRACK_ENDED }

	public String id;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String artwork;
	public String author;
	public String category;
	public String dateCreated;
	public String version;
	/** The asset folder that an asset item's uri is relative to. */
	public String folder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The play order: positions in items. */
	private Integer[] order;
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		order = new Integer[items.size()];
		for (int i = 0; i < order.length; i++) order[i] = i;
	}

	/** True when an entry of the screen's arrays is a list of tracks that EXPAND reads in. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesResId);
		int files = r.getStringArray(filesResId).length;
		for (int i = 0; i < types.length && i < files; i++) {
			if (AudioItem.Source.valueOf(types[i]).isExpandable()) return true;
		}
		return false;
	}

	public int size() { return items.size(); }

	/** True for a playlist of the same id and tracks, as a reloaded or shared copy is. */
	public boolean isSamePlaylist(Playlist other) {
		if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) if (!items.get(i).isSameTrack(other.items.get(i))) return false;
		return true;
	}

	/** True for this very instance. */
	public boolean sameAs(Playlist other) { return this == other; }

	public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

	/** The key under which the cache keeps the track: its uri. */
	public String getTrackKey(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	public int getCurrentIndex() { return currentIndex; }

	public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) if (items.get(i).isSameTrack(item)) return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) if (items.get(i).uri.equals(uri)) return i;
		return -1;
	}

	/** In SHUFFLE mode makes a new random order that starts at the current track. */
	public void shuffle() {
		List<Integer> list = Arrays.asList(order);
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			Arrays.sort(order);
			return;
		}
		Collections.shuffle(list);
		if (currentIndex != -1) Collections.swap(list, 0, list.indexOf(currentIndex));
	}

	public boolean hasSameOrder(Playlist other) { return Arrays.equals(order, other.order); }

	/**
	 * Moves to the next track in play order and returns false when there is none. At the end of a
	 * track, ONE_TRACK repeats it and OFF stops at the last track; ALL_TRACKS and a user's next
	 * wrap to the first, reshuffled in SHUFFLE mode.
	 */
	public boolean advance(AdvanceTrigger trigger) {
		if (items.isEmpty()) return false;
		if (trigger != AdvanceTrigger.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
		int position = Arrays.asList(order).indexOf(currentIndex) + 1;
		if (position >= order.length) {
			if (trigger != AdvanceTrigger.MANUAL && repeatMode == RepeatMode.OFF) return false;
			currentIndex = -1;
			shuffle();
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public void previous() {
		if (items.isEmpty()) return;
		int position = Arrays.asList(order).indexOf(currentIndex) - 1;
		currentIndex = order[position < 0 ? order.length - 1 : position];
	}

	/** Reads and writes a playlist file in the app's files, with the time it was saved. */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load or write. */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file that load() read was written, in milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {}

		public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }

		public boolean isPending() { return state == LoadState.PENDING; }
		public boolean isRunning() { return state == LoadState.RUNNING; }
		public boolean isCancelled() { return state == LoadState.CANCELLED; }
		public boolean hasFailed() { return state == LoadState.FAILED; }

		/** Throws FileNotFoundException when there is no such file; a file that is not a playlist fails. */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) bytes.write(buffer, 0, n);
			}
			if (state == LoadState.CANCELLED) return;
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
			}
		}

		/** The playlist that load() read. */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), AudioItem.Source.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					item.description = o.optString("description", null);
					items.add(item);
				}
				Playlist p = new Playlist(items);
				String[] values = new String[FIELDS.length];
				for (int i = 0; i < FIELDS.length; i++) values[i] = json.optString(FIELDS[i], null);
				p.setFields(values);
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		public void write(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				JSONObject o = new JSONObject();
				String[] values = playlist.getFields();
				for (int i = 0; i < FIELDS.length; i++) o.put(FIELDS[i], values[i]);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("type", item.source.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year)
						.put("description", item.description));
				}
				o.put("items", array).put("timestamp", System.currentTimeMillis());
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(o.toString().getBytes("UTF-8"));
				}
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}
	}

	/** The names under which a playlist's own fields are saved. */
	private static final String[] FIELDS = { "id", "title", "description", "album", "artist", "artwork", "author", "category", "dateCreated", "version", "folder" };

	private String[] getFields() {
		return new String[] { id, title, description, album, artist, artwork, author, category, dateCreated, version, folder };
	}

	private void setFields(String[] v) {
		id = v[0]; title = v[1]; description = v[2]; album = v[3]; artist = v[4]; artwork = v[5];
		author = v[6]; category = v[7]; dateCreated = v[8]; version = v[9]; folder = v[10];
	}

	/**
	 * Builds a playlist from a screen's four resource arrays. An entry of an expandable type names
	 * an M3U list, which expand() fetches and adds track by track.
	 */
	public static class PlaylistExpander {
		public String id;
		public String title;
		public String description;
		public String album;
		public String artist;
		public String artwork;
		public String author;
		public String category;
		public String dateCreated;
		public String version;
		public String storageKey;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The screen's class name, which becomes the playlist's id when no id is given. */
		public String playlistId;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public boolean isPending() { return !started; }
		public boolean isRunning() { return running; }
		public boolean isCancelled() { return cancelled; }
		public void cancel() { cancelled = true; }

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources r = context.getResources();
			return expand(r.getStringArray(filesResId), r.getStringArray(titlesResId),
				r.getStringArray(descriptionsResId), r.getStringArray(typesResId));
		}

		/** Adds the arrays' entries; a list that can't be fetched adds nothing. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.Source type = AudioItem.Source.valueOf(types[i]);
				if (!type.isExpandable()) {
					AudioItem item = new AudioItem(files[i], titles[i], type);
					item.description = descriptions[i];
					items.add(item);
					continue;
				}
				try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(files[i]).openStream(), "UTF-8"))) {
					String trackTitle = null;
					for (String line; (line = in.readLine()) != null && !cancelled; ) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) trackTitle = line.substring(line.indexOf(',') + 1);
						if (line.isEmpty() || line.startsWith("#")) continue;
						AudioItem item = new AudioItem(new URL(new URL(files[i]), line).toString(), trackTitle != null ? trackTitle : titles[i], AudioItem.Source.REMOTE);
						item.description = descriptions[i];
						items.add(item);
						trackTitle = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			running = false;
			return this;
		}

		public Playlist build() {
			Playlist p = new Playlist(new ArrayList<>(items));
			p.setFields(new String[] { id != null ? id : playlistId, title, description, album, artist, artwork, author, category, dateCreated, version, storageKey });
			p.source = source;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			return p;
		}
	}
}
