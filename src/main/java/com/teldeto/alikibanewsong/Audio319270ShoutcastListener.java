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
      // Only codes -3 and -1 keep the message in lastBadHtml. Every other code is ignored.
      switch (errCode) {
         case -3:
         case -1:
            owner.lastBadHtml = message;
         default:
      }
   }
}
