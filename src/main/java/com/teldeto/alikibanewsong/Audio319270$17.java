package com.teldeto.alikibanewsong;

final class Audio319270$17 implements TrackInfoListener {
   final Audio319270 this$0;
   final AudioItem val$currentTrack;

   Audio319270$17(Audio319270 audio319270, AudioItem audioItemVal) {
      this$0 = audio319270;
      val$currentTrack = audioItemVal;
   }

   @Override
	public final void onTrackInfo(TrackInfo result) {
      this$0.removeDialog(3);
      this$0.trackInfoTitle = val$currentTrack.title;
      if (result != null) {
         this$0.trackInfoArtist = result.artist;
         this$0.trackInfoAlbum = result.album;
         this$0.trackInfoYear = result.year;
      } else {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      // The Shoutcast field is cleared on both paths.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$currentTrack.description;
      // All fields are assigned before refreshTrackInfo and showDialog(2) run.
      this$0.refreshTrackInfo();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
