package com.selreria.gururandhawa;

/**
 * Passes metadata for the given item back to its owner.
 */
final class Audio369232$16 implements MetadataFetcher.TrackInfoListener {
    final AudioItem item;
    final Audio369232 owner;

    Audio369232$16(Audio369232 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onAudioInfo(IcecastMetadata metaData)
    {
        Audio369232.access$3300(owner, item, metaData);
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
