package com.selreria.gururandhawa;

final class Audio368974$17 implements TrackInfoCallback {
    final Audio368974 this$0;
    final AudioItem val$item;

    Audio368974$17(Audio368974 audio368974, AudioItem audioItem) {
        this.this$0 = audio368974;
        this.val$item = audioItem;
    }

    @Override // TrackInfoCallback
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio368974.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without track info, artist, album and year become empty strings. Title and description
        // always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio368974.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio368974.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
