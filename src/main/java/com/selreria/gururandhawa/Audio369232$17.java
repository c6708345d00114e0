package com.selreria.gururandhawa;

final class Audio369232$17 implements InfoDialogCallback
{
    final AudioItem item;
    final Audio369232 owner;

    @Override
    public final void onTrackInfoLoaded(TrackInfoResult trackInfo)
    {
        owner.removeDialog(3);
        Audio369232.access$5300(owner);
        owner.trackInfoTitle = item.title;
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
        Audio369232.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio369232.access$5500(owner);
        owner.showDialog(2);
    }

    Audio369232$17(Audio369232 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
