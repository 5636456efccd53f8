package com.jallefen.djtariksissemongko;

/**
 * Listener for a track info request about item. Results are handed to outer.
 */
final class Audioplayer_1612337033_89f91350d4$16 implements TrackInfoRequest.Listener {
	final Audioplayer_1612337033_89f91350d4 outer;
	final AudioItem item;
	Audioplayer_1612337033_89f91350d4$16(Audioplayer_1612337033_89f91350d4 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfoResponse response) {
		Audioplayer_1612337033_89f91350d4.access$3300(outer, item, response);
	}
	/**
	 * For any other status code the message is dropped and trackInfoError keeps its earlier value.
	 */
	@Override
	public final void onError(final String message, final int statusCode) {
		// The message is only kept for status codes -3 and -1.
		if((statusCode == -3) || (statusCode == -1)) {
			outer.trackInfoError = message;
		}
	}
}
