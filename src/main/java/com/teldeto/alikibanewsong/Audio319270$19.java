package com.teldeto.alikibanewsong;

import android.widget.Toast;

final class Audio319270$19 implements Runnable {
   final Audio319270 this$0;

   Audio319270$19(Audio319270 audio319270) {
      this$0 = audio319270;
   }

   @Override
	public final void run() {
      this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
