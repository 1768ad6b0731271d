package com.teldeto.alikibanewsong;

final class Audio319301ShoutcastListener implements ShoutcastMetadataTask.PlaylistResultListener {
	final Audio319301 owner;
	final AudioItem item;

	Audio319301ShoutcastListener(Audio319301 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onResult(ShoutcastInfo info) {
		Audio319301.showTrackInfo(owner, item, info);
	}

	/**
	 * Only format and connection errors keep the failing HTML on the owner; others are dropped.
	 */
	@Override public final void onError(String badHtml, int status) {
		switch (status) {
			case ShoutcastMetadataTask.ERROR_FORMAT :
			case ShoutcastMetadataTask.ERROR_CONNECTION : {
				owner.lastBadHtml = badHtml;
				break;
			}
		}
	}
}
