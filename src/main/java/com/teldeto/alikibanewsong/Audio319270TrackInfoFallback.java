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
      owner.removeDialog(3);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshTrackInfo();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
