package com.selreria.gururandhawa;

final class Audio368974$17 implements TrackInfoCallback {
    final Audio368974 this$0;
    final AudioItem val$item;

    Audio368974$17(Audio368974 audio368974, AudioItem audioItem) {
        this.this$0 = audio368974;
        this.val$item = audioItem;
    }

    @Override // TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoLookup();
        this.this$0.infoTitle = this.val$item.title;
        // Without track info, artist, album and year become empty strings. Title and description
        // always come from the item.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShouticast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
