package com.teldeto.alikibanewsong;

final class Audio319325TrackInfoFallback implements Runnable {
	final Audio319325 owner;
	final AudioItem item;

	Audio319325TrackInfoFallback(Audio319325 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the same fields as a null TrackInfo would, but refreshes the display before the fields
	 * are set.
	 */
	@Override public final void run() {
		owner.removeDialog(Audio319325.PROGRESS_DIALOG_ID);

		Audio319325.resetTrackInfo(owner);

		Audio319325.refreshTrackInfoDisplay(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio319325.updateTrackInfoViews(owner);

		owner.showingTrackInfo = true;

		owner.showDialog(Audio319325.TRACK_INFO_DIALOG_ID);
	}
}
