/*
 * Takes a track info lookup's result for Audio368974: it closes dialog 3, ends the lookup, fills
 * the info fields from the item and the result, then prepares and shows dialog 2.
 */
package com.selreria.gururandhawa;

final class Audio368974_TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio368974 owner;
    final AudioItem item;

    Audio368974_TrackInfoDialogCallback(Audio368974 audio368974, AudioItem audioItem) {
        owner = audio368974;
        item = audioItem;
    }

    @Override // TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.finishTrackInfoLookup();
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
