package com.jallefen.djtariksissemongko;

import android.widget.Toast;

final class Audioplayer_1612337033_89f91350d4$19 implements Runnable {
	final Audioplayer_1612337033_89f91350d4 outer;
	Audioplayer_1612337033_89f91350d4$19(Audioplayer_1612337033_89f91350d4 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
}
