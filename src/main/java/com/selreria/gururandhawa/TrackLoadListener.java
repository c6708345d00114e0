package com.selreria.gururandhawa;

final class TrackLoadListener implements Downloader.LoadListener {
    final Audio369034 outer;
    final AudioItem item;

    TrackLoadListener(Audio369034 audio369034, AudioItem audioItem)
    {
        outer = audio369034;
        item = audioItem;
    }

    @Override
    public final void onAudioInfo(AudioInfo audioInfo)
    {
        outer.onTrackInfoReceived(item, audioInfo);
    }

    @Override
    public final void onFilenameResult(String s, int i)
    {
        switch (i)
        {
        default:
            return;
        // Only codes -1 and -3 record the failing URL. Any other failure code is ignored.
        case -1: 
        case -3: 
            outer.lastFailedUrl = s;
            return;
        }
    }
}
