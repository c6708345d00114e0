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
	public final void onFilenameResult(final String uri, final int status) {
		// Only these two statuses record the uri. Any other status leaves lastFailedUrl unchanged.
		if ((status == Downloader.ERROR_PAGE) || (status == Downloader.ERROR_CONNECTION)) {
			owner.lastFailedUrl = uri;
		}
	}
}
