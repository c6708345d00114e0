/*
 * Takes a tag lookup's result for one item and shows it in the owner's dialog 2: title and
 * description come from the item, and artist, album and year from the TrackInfo.
 */
package com.selreria.gururandhawa;

final class Audio369232_TrackInfoDialogCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audio369232 owner;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Progress dialog 3 is removed and the lookup ended before any field is written.
        owner.removeDialog(3);
        owner.finishTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null result, which AssetInfoTask returns when the retriever cannot open the data,
        // leaves artist, album and year empty.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Audio369232_TrackInfoDialogCallback(Audio369232 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
