package com.selreria.gururandhawa;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's uri is relative to the playlist's folder; a file's is a
 * path; a remote track's, a live stream's and an expandable playlist's is a URL.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		ASSET, FILE, REMOTE, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() { return this == LIVE_STREAM; }
		/** An entry whose uri names an M3U list of tracks, which the expander reads in. */
		public boolean isExpandable() { return this == PLAYLIST; }
	}

	private static final AudioItem EMPTY = new AudioItem("", "", Type.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Type type;

	public AudioItem(String uri, String title, Type type) {
		this.uri = uri;
		this.title = title;
		this.type = type;
	}

	public static AudioItem empty() { return EMPTY; }

	public boolean isAsset() { return type == Type.ASSET; }
	public boolean isRemote() { return type == Type.REMOTE || type == Type.LIVE_STREAM; }
	/** Only a remote track's file can be downloaded and kept. */
	public boolean isCacheable() { return type == Type.REMOTE; }

	public boolean matches(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(uri, other.uri);
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.matches(b);
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] { uri, title, type.name(), artist, album, year, description });
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] s = in.createStringArray();
			AudioItem item = new AudioItem(s[0], s[1], Type.valueOf(s[2]));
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
