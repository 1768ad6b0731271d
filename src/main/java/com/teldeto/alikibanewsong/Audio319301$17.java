package com.teldeto.alikibanewsong;

final class Audio319301TrackInfoCallback implements TrackInfoListener {
	final Audio319301 owner;
	final AudioItem item;

	Audio319301TrackInfoCallback(Audio319301 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 opens, so only one of them shows at a time.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {

		owner.removeDialog(3);

		// Reset runs before the fields are filled, so nothing from an earlier track survives.
		Audio319301.resetTrackInfo(owner);

		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio319301.updateTrackInfoViews(owner);

		owner.showingTrackInfo = true;

		Audio319301.refreshTrackInfoDisplay(owner);

		owner.showDialog(2);
	}
}
