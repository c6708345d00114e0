package com.selreria.gururandhawa;

/**
 * Hands a live stream's status to Audio368965's info dialog, and records the uri of a lookup
 * that failed so it is not fetched again.
 */
final class DownloadListener implements Downloader.LoadListener {
	final Audio368965 owner;
	final AudioItem item;

	DownloadListener(Audio368965 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onAudioInfo(AudioInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onFilenameResult(String uri, int status) {
		if (status == Downloader.ERROR_CONNECTION || status == Downloader.ERROR_PAGE) {
			owner.lastFailedUrl = uri;
		}
	}
}
