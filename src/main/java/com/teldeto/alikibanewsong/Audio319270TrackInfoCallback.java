/*
 * Receives tag info for one item, fills the Audio319270 owner's track-info fields from it, and
 * replaces the progress dialog with the track-info dialog.
 */
package com.teldeto.alikibanewsong;

final class Audio319270TrackInfoCallback implements TrackInfoListener {
   final Audio319270 owner;
   final AudioItem item;

   Audio319270TrackInfoCallback(Audio319270 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
	public final void onTrackInfo(TrackInfo result) {
      // Removed first so the progress dialog does not stay open under the info dialog.
      owner.removeDialog(Audio319270.PROGRESS_DIALOG_ID);
      // Title and description always come from the item, not from the tag result.
      owner.trackInfoTitle = item.title;
      if (result != null) {
         owner.trackInfoArtist = result.artist;
         owner.trackInfoAlbum = result.album;
         owner.trackInfoYear = result.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      // The Shoutcast field is cleared on both paths.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // All fields are assigned before refreshTrackInfo and showDialog run.
      owner.refreshTrackInfo();
      owner.showingTrackInfo = true;
      owner.showDialog(Audio319270.TRACK_INFO_DIALOG_ID);
   }
}
