package com.teldeto.alikibanewsong;

final class Audio319270$18 implements Runnable {
   final Audio319270 this$0;
   final AudioItem val$currentTrack;

   Audio319270$18(Audio319270 audio319270, AudioItem audioItemVal) {
      this$0 = audio319270;
      val$currentTrack = audioItemVal;
   }

   @Override
	public final void run() {
      this$0.removeDialog(3);
      this$0.trackInfoTitle = val$currentTrack.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$currentTrack.description;
      this$0.refreshTrackInfo();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
