package com.selreria.gururandhawa;

final class Audio368974_ShowTrackInfoRunnable implements Runnable {
    final Audio368974 owner;
    final AudioItem item;

    Audio368974_ShowTrackInfoRunnable(Audio368974 audio368974, AudioItem audioItem) {
        owner = audio368974;
        item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Shows the item's own title and description with every other field empty. Unlike
        // Audio368974_TrackInfoDialogCallback, prepareTrackInfoDialog runs before the fields are set.
        owner.removeDialog(3);
        owner.finishTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
