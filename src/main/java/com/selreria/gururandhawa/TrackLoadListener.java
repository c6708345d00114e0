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
    public final void onLoaded(AudioInfo audioInfo)
    {
        Audio369034.access$3300(outer, item, audioInfo);
    }

    @Override
    public final void onLoadFailed(String s, int i)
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
