/*
 * Shows the result of a track info lookup through the outer object: it removes dialog 3, fills the
 * fields from the item plus the lookup's artist, album and year, then shows dialog 2.
 */
package com.selreria.gururandhawa;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio369034 outer;
    final AudioItem item;

    TrackInfoDialogCallback(Audio369034 audio369034, AudioItem audioItem)
    {
        outer = audio369034;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.finishTrackInfoLookup();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, so the dialog still shows the item's
        // own title and description.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
