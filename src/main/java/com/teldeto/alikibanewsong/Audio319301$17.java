package com.teldeto.alikibanewsong;

final class Audio319301TrackInfoCallback implements TrackInfoListener {
	final Audio319301 owner;
	final AudioItem item;

	Audio319301TrackInfoCallback(Audio319301 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * The progress dialog goes before the info dialog opens, so only one of them shows at a time.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {

		owner.removeDialog(Audio319301.PROGRESS_DIALOG_ID);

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

		owner.showDialog(Audio319301.TRACK_INFO_DIALOG_ID);
	}
}
