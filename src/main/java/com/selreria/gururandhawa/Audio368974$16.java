package com.selreria.gururandhawa;

final class Audio368974$16 implements Downloader.LoadListener {
    final Audio368974 this$0;
    final AudioItem val$item;

    Audio368974$16(Audio368974 audio368974, AudioItem audioItem) {
        this.this$0 = audio368974;
        this.val$item = audioItem;
    }

    @Override // Downloader.LoadListener
    public final void onAudioInfo(AudioInfo audioInfo) {
        this.this$0.onTrackInfoReceived(this.val$item, audioInfo);
    }
    @Override // Downloader.LoadListener
    public final void onFilenameResult(String uri, int code) {
        // Only codes -3 and -1 keep the stream's uri. Any other error is ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = uri;
        }
    }
}
