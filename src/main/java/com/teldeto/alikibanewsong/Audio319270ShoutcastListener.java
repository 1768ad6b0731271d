/*
 * Hands a Shoutcast metadata result for one item to its Audio319270 owner's showTrackInfo, and on
 * a format or connection error stores the message in the owner's lastBadHtml.
 */
package com.teldeto.alikibanewsong;

final class Audio319270ShoutcastListener implements ShoutcastMetadataTask.PlaylistResultListener {
   final Audio319270 owner;
   final AudioItem item;

   Audio319270ShoutcastListener(Audio319270 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
	public final void onResult(ShoutcastInfo result) {
      owner.showTrackInfo(item, result);
   }

   @Override
	public final void onError(String message, int errCode) {
      // Only format and connection errors keep the message in lastBadHtml; others are ignored.
      switch (errCode) {
         case ShoutcastMetadataTask.ERROR_FORMAT:
         case ShoutcastMetadataTask.ERROR_CONNECTION:
            // After the assignment, control falls into the empty default, so nothing further runs.
            owner.lastBadHtml = message;
         default:
      }
   }
}
