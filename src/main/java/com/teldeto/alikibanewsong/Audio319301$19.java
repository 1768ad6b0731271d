package com.teldeto.alikibanewsong;

import android.widget.Toast;

final class Audio319301TrackInfoError implements Runnable {
	final Audio319301 owner;

	Audio319301TrackInfoError(Audio319301 owner) {
		this.owner = owner;
	}

	/**
	 * Removes the progress dialog and shows a long toast; no track-info dialog opens.
	 */
	@Override public final void run() {
		owner.removeDialog(Audio319301.PROGRESS_DIALOG_ID);
		Toast.makeText (
				/*context*/			owner,
				/*text*/			R.string.unable_to_get_track_info,
				/*duration*/		Toast.LENGTH_LONG
		).show();
	}
}
