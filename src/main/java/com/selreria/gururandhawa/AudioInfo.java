package com.selreria.gururandhawa;

/**
 * A live stream's status page: whether it is on the air, its listeners, bitrate and song.
 */
public class AudioInfo {
	private static final AudioInfo EMPTY = new AudioInfo();

	/** Nonzero while the stream is on the air. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String streamName = "";

	/** The one info that stands for none; callers compare by reference. */
	public static AudioInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads a SHOUTcast "7.html" page, whose body is "current listeners, status, peak, maximum,
	 * unique listeners, bitrate, song title"; null for a page of another form.
	 */
	static AudioInfo parse(String html) {
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) return null;
		try {
			AudioInfo info = new AudioInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.streamName = fields[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The song now on the stream, "" when none is named. */
	public String getStreamName() {
		return streamName;
	}
}
