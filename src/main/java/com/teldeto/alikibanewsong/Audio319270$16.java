package com.teldeto.alikibanewsong;

final class Audio319270$16 implements ShoutcastMetadataTask.PlaylistResultListener {
   final Audio319270 this$0;
   final AudioItem val$currentTrack;

   Audio319270$16(Audio319270 audio319270, AudioItem audioItemVal) {
      this$0 = audio319270;
      val$currentTrack = audioItemVal;
   }

   @Override
	public final void onResult(ShoutcastInfo result) {
      this$0.showTrackInfo(val$currentTrack, result);
   }

   @Override
	public final void onError(String message, int errCode) {
      // Only codes -3 and -1 keep the message in lastBadHtml. Every other code is ignored.
      switch (errCode) {
         case -3:
         case -1:
            this$0.lastBadHtml = message;
         default:
      }
   }
}
