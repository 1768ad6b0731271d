/*
 * Opens Audio319270's track-info dialog for an item without tags, with only title and description
 * set and the other fields empty. This is the same result TrackInfoCallback gives for a null
 * result.
 */
package com.teldeto.alikibanewsong;

final class Audio319270TrackInfoFallback implements Runnable {
   final Audio319270 owner;
   final AudioItem item;

   Audio319270TrackInfoFallback(Audio319270 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
	public final void run() {
      owner.removeDialog(Audio319270.PROGRESS_DIALOG_ID);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshTrackInfo();
      owner.showingTrackInfo = true;
      owner.showDialog(Audio319270.TRACK_INFO_DIALOG_ID);
   }
}
