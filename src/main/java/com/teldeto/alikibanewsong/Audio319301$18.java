package com.teldeto.alikibanewsong;

final class Audio319301TrackInfoFallback implements Runnable {
	final Audio319301 owner;
	final AudioItem item;

	Audio319301TrackInfoFallback(Audio319301 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the same fields as a null TrackInfo would, but refreshes the display before the fields
	 * are set.
	 */
	@Override public final void run() {
		owner.removeDialog(Audio319301.PROGRESS_DIALOG_ID);

		Audio319301.resetTrackInfo(owner);

		Audio319301.refreshTrackInfoDisplay(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio319301.updateTrackInfoViews(owner);

		owner.showingTrackInfo = true;

		owner.showDialog(Audio319301.TRACK_INFO_DIALOG_ID);
	}
}
