package com.selreria.gururandhawa;

/**
 * Shows only the title and description of an asset that could not be opened.
 */
final class AssetFailureRunnable implements Runnable {
	final Audio368965 owner;
	final AudioItem item;

	AssetFailureRunnable(Audio368965 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.showTrackInfo(item, AudioInfo.empty());
	}
}
