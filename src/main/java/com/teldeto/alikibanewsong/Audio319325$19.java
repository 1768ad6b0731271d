package com.teldeto.alikibanewsong;

import android.widget.Toast;

final class Audio319325TrackInfoError implements Runnable {
	final Audio319325 owner;

	Audio319325TrackInfoError(Audio319325 owner) {
		this.owner = owner;
	}

	/**
	 * Removes the progress dialog and shows a long toast; no track-info dialog opens.
	 */
	@Override public final void run() {
		owner.removeDialog(Audio319325.PROGRESS_DIALOG_ID);
		Toast.makeText (
				/*context*/			owner,
				/*text*/			R.string.unable_to_get_track_info,
				/*duration*/		Toast.LENGTH_LONG
		).show();
	}
}
