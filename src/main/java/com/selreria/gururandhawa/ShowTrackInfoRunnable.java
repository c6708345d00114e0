/*
 * Fills the outer object's track info from the item alone, clearing artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.selreria.gururandhawa;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio369034 outer;

    ShowTrackInfoRunnable(Audio369034 audio369034, AudioItem audioItem)
    {
        outer = audio369034;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.finishTrackInfoLookup();
        // The dialog is prepared before the fields are set here, while TrackInfoDialogCallback
        // sets the fields first.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
