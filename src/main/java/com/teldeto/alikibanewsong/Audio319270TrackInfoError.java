package com.teldeto.alikibanewsong;

import android.widget.Toast;

final class Audio319270TrackInfoError implements Runnable {
   final Audio319270 owner;

   Audio319270TrackInfoError(Audio319270 owner) {
      this.owner = owner;
   }

   @Override
	public final void run() {
      owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }
}
