/*
 * Callback that receives the TrackInfo read for a track.
 */
package com.jallefen.djtariksissemongko;

public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
