package com.selreria.gururandhawa;

final class Audio369232$18 implements Runnable
{
    final AudioItem item;
    final Audio369232 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio369232.access$5300(owner);
        Audio369232.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio369232.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio369232$18(Audio369232 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
