/*
 * Changes how the track list gets track info. requestTrackInfo starts a TrackInfoRequest whose
 * listener hands its result to postTrackInfo, which picks one of three Runnables to run on the UI
 * thread. Each closes progress dialog 3. The two success paths fill the info fields, rebuild the
 * text through setInfoDialog with the description as the last line, and show dialog 2.
 * trackInfoError is written by the listener and cleared on the UI thread, hence volatile.
 */
package com.jallefen.djtariksissemongko;

import android.widget.Toast;

/**
 * The track list whose track info dialog shows a track's description in place of its path.
 */
public class Audioplayer_1612337033_89f91350d4 extends Audioplayer_Activity {
	/**
	 * The values behind dialog 2, written on the UI thread by the runnables below.
	 */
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
		new TrackInfoRequest(item.path, new TrackInfoRequestListener(this, item)).start();
	}

	/**
	 * Hands the request's result to the UI thread: tags to ShowTagsAndDescription, no tags
	 * to ShowTitleAndDescription, no result to ReportFailedRequest.
	 */
	static void postTrackInfo(final Audioplayer_1612337033_89f91350d4 outer, final AudioItem item,
			final TrackInfoResponse response) {
		// For a response with tags, the lambda creates the ShowTagsAndDescription only when it
		// runs on the UI thread.
		outer.runOnUiThread(response == null ? new ReportFailedRequest(outer)
				: !response.hasTags() ? new ShowTitleAndDescription(outer, item)
				: () -> new ShowTagsAndDescription(outer, item).onTrackInfo(response));
	}

	static void updateInfoDialog(Audioplayer_1612337033_89f91350d4 outer) {
		// R.string.description labels the fourth line, so a non-empty description appears last,
		// where the parent shows the path.
		outer.setInfoDialog(outer.infoTitle, outer.infoArtist, outer.infoAlbum, outer.infoGenre,
				R.string.description, outer.infoDescription);
	}

	/**
	 * Ends the pending request.
	 */
	static void endPendingRequest(Audioplayer_1612337033_89f91350d4 outer) {
		outer.trackInfoError = null;
	}

	/**
	 * Listener for a track info request about item. Results are handed to outer.
	 */
	static final class TrackInfoRequestListener implements TrackInfoRequest.Listener {
		final Audioplayer_1612337033_89f91350d4 outer;
		final AudioItem item;
		TrackInfoRequestListener(Audioplayer_1612337033_89f91350d4 outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResult(final TrackInfoResponse response) {
			Audioplayer_1612337033_89f91350d4.postTrackInfo(outer, item, response);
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

	static final class ShowTagsAndDescription implements TrackInfoListener {
		final Audioplayer_1612337033_89f91350d4 outer;
		final AudioItem item;
		ShowTagsAndDescription(Audioplayer_1612337033_89f91350d4 outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Closes the progress dialog, then drops any old dialog 2 so the new text is used.
			outer.removeDialog(3);
			Audioplayer_1612337033_89f91350d4.removeInfoDialog(outer);
			outer.infoTitle = item.title;
			// A null trackInfo still opens the dialog, with blank artist, album and genre.
			if(trackInfo != null) {
				outer.infoArtist = trackInfo.artist;
				outer.infoAlbum = trackInfo.album;
				outer.infoGenre = trackInfo.genre;
			}
			else {
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoNotes = "";
			outer.infoDescription = item.description;
			// The text is built before showDialog(2), because onCreateDialog reads the built title
			// and text when it creates the dialog.
			Audioplayer_1612337033_89f91350d4.updateInfoDialog(outer);
			outer.infoReady = true;

			Audioplayer_1612337033_89f91350d4.endPendingRequest(outer);
			outer.showDialog(2);
		}
	}

	static final class ShowTitleAndDescription implements Runnable {
		final Audioplayer_1612337033_89f91350d4 outer;
		final AudioItem item;
		ShowTitleAndDescription(Audioplayer_1612337033_89f91350d4 outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Audioplayer_1612337033_89f91350d4.removeInfoDialog(outer);

			// Unlike the tagged path, the request is ended before the fields are filled; both run
			// wholly on the UI thread.
			Audioplayer_1612337033_89f91350d4.endPendingRequest(outer);

			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoNotes = "";
			outer.infoDescription = item.description;
			Audioplayer_1612337033_89f91350d4.updateInfoDialog(outer);
			outer.infoReady = true;

			outer.showDialog(2);
		}
	}

	static final class ReportFailedRequest implements Runnable {
		final Audioplayer_1612337033_89f91350d4 outer;
		ReportFailedRequest(Audioplayer_1612337033_89f91350d4 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// Only the progress dialog closes; the info fields and trackInfoError keep their
			// earlier values.
			outer.removeDialog(3);

			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

		}
	}
}
