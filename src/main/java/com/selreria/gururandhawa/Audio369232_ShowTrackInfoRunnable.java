/*
 * Shows the owner's track-info dialog 2 with only the item's title and description, after removing
 * progress dialog 3 and ending the lookup.
 */
package com.selreria.gururandhawa;

final class Audio369232_ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio369232 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.finishTrackInfoLookup();
        // prepareTrackInfoDialog runs here before the fields are set, whereas
        // Audio369232_TrackInfoDialogCallback calls it after updateTrackInfo.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio369232_ShowTrackInfoRunnable(Audio369232 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
