/*
 * Callback that receives a RemoteTrackInfo built from a track's tags.
 */
package com.jallefen.djtariksissemongko;

public interface RemoteTrackInfoListener {
	void onRemoteTrackInfo(RemoteTrackInfo remoteInfo);
}
