package com.selreria.gururandhawa;

final class AudioInfoListener implements Downloader.LoadListener {
	final Audio369266 owner;

	final AudioItem item;

	AudioInfoListener(final Audio369266 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onAudioInfo(final AudioInfo trackInfo) {
		owner.onTrackInfoReceived(item, trackInfo);
	}

	@Override
	public final void onFilenameResult(final String html, final int status) {
		// Only statuses -3 and -1 record the HTML. Any other status leaves lastBadHtml unchanged.
		if ((status == -3) || (status == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
