package com.jallefen.djtariksissemongko;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast instead of showing track info.
 */
final class Audioplayer_Activity$19 implements Runnable {
 
	final Audioplayer_Activity owner;
	
	Audioplayer_Activity$19(final Audioplayer_Activity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
