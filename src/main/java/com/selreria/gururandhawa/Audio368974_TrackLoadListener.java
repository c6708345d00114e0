package com.selreria.gururandhawa;

final class Audio368974_TrackLoadListener implements Downloader.LoadListener {
    final Audio368974 owner;
    final AudioItem item;

    Audio368974_TrackLoadListener(Audio368974 audio368974, AudioItem audioItem) {
        owner = audio368974;
        item = audioItem;
    }

    @Override // Downloader.LoadListener
    public final void onAudioInfo(AudioInfo audioInfo) {
        owner.onTrackInfoReceived(item, audioInfo);
    }
    @Override // Downloader.LoadListener
    public final void onFilenameResult(String uri, int code) {
        // Only these two codes keep the stream's uri. Any other error is ignored.
        if (code == Downloader.ERROR_PAGE || code == Downloader.ERROR_CONNECTION) {
            owner.lastFailedUrl = uri;
        }
    }
}
