/*
 * Passes downloader events for one track to the outer object: audio info goes to
 * onTrackInfoReceived with the item attached, and the URL of a connection or page failure is kept
 * in lastFailedUrl.
 */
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
    public final void onFilenameResult(String uri, int status)
    {
        switch (status)
        {
        default:
            return;
        // Only these two codes record the failing URL. Any other failure code is ignored.
        case Downloader.ERROR_CONNECTION:
        case Downloader.ERROR_PAGE:
            outer.lastFailedUrl = uri;
            return;
        }
    }
}
