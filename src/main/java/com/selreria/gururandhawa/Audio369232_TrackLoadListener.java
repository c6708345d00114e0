/*
 * Forwards a live stream's fetch results for one item to its owner: the status data goes to
 * onTrackInfoReceived, and the uri of a failed fetch is remembered.
 */
package com.selreria.gururandhawa;

/**
 * Passes metadata for the given item back to its owner.
 */
final class Audio369232_TrackLoadListener implements Downloader.LoadListener {
    final AudioItem item;
    final Audio369232 owner;

    Audio369232_TrackLoadListener(Audio369232 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onAudioInfo(AudioInfo metaData)
    {
        owner.onTrackInfoReceived(item, metaData);
    }

    @Override
    public final void onFilenameResult(String uri, int status)
    {
        // Only ERROR_PAGE and ERROR_CONNECTION store the uri in lastFailedUrl; any other status
        // leaves it unchanged.
        switch (status)
        {
            case Downloader.ERROR_PAGE:
            case Downloader.ERROR_CONNECTION:
                owner.lastFailedUrl = uri;
                break;

            default:
                break;
        }
    }
}
