package com.selreria.gururandhawa;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's uri is relative to the playlist's folder; a file's is a
 * path; a remote track's, a live stream's and an expandable playlist's is a URL.
 */
public class AudioItem implements Parcelable {
	public enum Source {
		ASSET, FILE, REMOTE, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() { return this == LIVE_STREAM; }
		/** An entry whose uri names an M3U list of tracks, which the expander reads in. */
		public boolean isExpandable() { return this == PLAYLIST; }
	}

	private static final AudioItem EMPTY = new AudioItem("", "", Source.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Source source;

	public AudioItem(String uri, String title, Source source) {
		this.uri = uri;
		this.title = title;
		this.source = source;
	}

	public static AudioItem empty() { return EMPTY; }

	public boolean isAsset() { return source == Source.ASSET; }
	public boolean isRemote() { return source == Source.REMOTE || source == Source.LIVE_STREAM; }
	/** Only a remote track's file can be downloaded and kept. */
	public boolean isCacheable() { return source == Source.REMOTE; }

	public boolean isSameTrack(AudioItem other) {
		return other != null && source == other.source && TextUtils.equals(uri, other.uri);
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameTrack(b);
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] { uri, title, source.name(), artist, album, year, description });
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] s = in.createStringArray();
			AudioItem item = new AudioItem(s[0], s[1], Source.valueOf(s[2]));
			item.artist = s[3];
			item.album = s[4];
			item.year = s[5];
			item.description = s[6];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
