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
        // Audio368974$17, prepareTrackInfoDialog runs before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoLookup();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShouticast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
