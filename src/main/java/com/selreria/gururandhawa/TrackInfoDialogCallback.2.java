package com.selreria.gururandhawa;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	final Audio369266 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Audio369266 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.finishTrackInfoLookup();
		owner.trackInfoTitle = this.item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;

		// The fields must be set before updateTrackInfo reads them.
		owner.updateTrackInfo();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
