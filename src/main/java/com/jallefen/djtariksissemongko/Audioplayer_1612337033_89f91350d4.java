package com.jallefen.djtariksissemongko;

/**
 * The track list whose track info dialog shows a track's description in place of its path.
 */
public class Audioplayer_1612337033_89f91350d4 extends Audioplayer_Activity {
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoNotes;
	String infoDescription;
	boolean infoReady;
	/**
	 * Set from the request's thread when it fails with status -1 or -3.
	 */
	volatile String trackInfoError;

	@Override
	void requestTrackInfo(AudioItem item) {
		new TrackInfoRequest(item.path, new Audioplayer_1612337033_89f91350d4$16(this, item)).start();
	}

	/**
	 * Hands the request's result to the UI thread: tags to $17, no tags to $18, no result to $19.
	 */
	static void access$3300(final Audioplayer_1612337033_89f91350d4 outer, final AudioItem item,
			final TrackInfoResponse response) {
		outer.runOnUiThread(response == null ? new Audioplayer_1612337033_89f91350d4$19(outer)
				: !response.hasTags() ? new Audioplayer_1612337033_89f91350d4$18(outer, item)
				: () -> new Audioplayer_1612337033_89f91350d4$17(outer, item).onTrackInfo(response));
	}

	static void access$5100(Audioplayer_1612337033_89f91350d4 outer) {
		outer.setInfoDialog(outer.infoTitle, outer.infoArtist, outer.infoAlbum, outer.infoGenre,
				R.string.description, outer.infoDescription);
	}

	/**
	 * Ends the pending request.
	 */
	static void access$5500(Audioplayer_1612337033_89f91350d4 outer) {
		outer.trackInfoError = null;
	}
}
