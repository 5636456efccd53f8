package com.jallefen.djtariksissemongko;

/**
 * Listener tied to one item; forwards the exact track info to the activity.
 */
final class Audioplayer_Activity$16 implements TrackInfoReader.Listener {

	final AudioItem item;
	
	final Audioplayer_Activity owner;
	
	Audioplayer_Activity$16(final Audioplayer_Activity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo exactInfo) {
		Audioplayer_Activity.access$3300(this.owner, this.item, exactInfo);
	}

	@Override
	public final void onStatus(String path, int error) {
		// only these two status codes keep the path
		if ((error == -3) || (error == -1)) {
			// Overwrites any earlier pending path, so only the latest one is kept.
			this.owner.pendingTrackInfoPath = path;
		}
	}

}
