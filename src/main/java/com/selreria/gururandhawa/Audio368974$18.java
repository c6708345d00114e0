package com.selreria.gururandhawa;

final class Audio368974$18 implements Runnable {
    final Audio368974 this$0;
    final AudioItem val$item;

    Audio368974$18(Audio368974 audio368974, AudioItem audioItem) {
        this.this$0 = audio368974;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Shows the item's own title and description with every other field empty. Unlike
        // Audio368974$17, access$5500 runs before the fields are set.
        this.this$0.removeDialog(3);
        Audio368974.access$5300(this.this$0);
        Audio368974.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio368974.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
