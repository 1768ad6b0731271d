/*
 * Ends a failed track-info lookup on Audio319270 by removing the progress dialog and showing a
 * long toast.
 */
package com.teldeto.alikibanewsong;

import android.widget.Toast;

final class Audio319270TrackInfoError implements Runnable {
   final Audio319270 owner;

   Audio319270TrackInfoError(Audio319270 owner) {
      this.owner = owner;
   }

   @Override
	public final void run() {
      owner.removeDialog(Audio319270.PROGRESS_DIALOG_ID);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
