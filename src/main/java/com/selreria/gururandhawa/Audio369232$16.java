package com.selreria.gururandhawa;

/**
 * Passes metadata for the given item back to its owner.
 */
final class Audio369232$16 implements Downloader.LoadListener {
    final AudioItem item;
    final Audio369232 owner;

    Audio369232$16(Audio369232 audio, AudioItem audioitem)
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
    public final void onFilenameResult(String filename, int success)
    {
        switch (success)
        {
            case -3:
            case -1:
                owner.lastBadHtml = filename;
                break;

            default:
                break;
        }
    }
}
