/*
 * Reshapes TrackInfoReader's callbacks through default methods. The tag result goes to onResult,
 * and the cast holds because the reader only ever sends a TrackInfoResponse or null. The status
 * goes to onError, with the path as the message.
 */
package com.jallefen.djtariksissemongko;

/**
 * A TrackInfoReader whose listener takes the result as a TrackInfoResponse and the status as an
 * error.
 */
public class TrackInfoRequest extends TrackInfoReader {
	public interface Listener extends TrackInfoReader.Listener {
		void onResult(TrackInfoResponse response);

		void onError(String message, int statusCode);

		@Override
		default void onTrackInfo(TrackInfo exactInfo) {
			onResult((TrackInfoResponse) exactInfo);
		}

		@Override
		default void onStatus(String path, int error) {
			onError(path, error);
		}
	}

	public TrackInfoRequest(String path, Listener listener) {
		super(path, listener);
	}
}
