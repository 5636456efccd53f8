/*
 * Reads the current orientation and the display width in pixels from a context's resources;
 * nothing is cached, so each call reads them afresh.
 */
package com.jallefen.djtariksissemongko;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {
	private ScreenUtils() {
	}

	static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
