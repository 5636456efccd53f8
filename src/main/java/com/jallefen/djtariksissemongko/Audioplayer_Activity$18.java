package com.jallefen.djtariksissemongko;

/**
 * Shows the track info dialog with only the item's title and path. Every other field is cleared.
 */
final class Audioplayer_Activity$18 implements Runnable {
	 
	final AudioItem item;
	
	final Audioplayer_Activity owner;
	
	Audioplayer_Activity$18(final Audioplayer_Activity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_Activity.access$5300(owner);
		Audioplayer_Activity.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoPath = item.path;
		Audioplayer_Activity.access$5100(owner);
		owner.hasTrackInfo = true;
		owner.showDialog(2);
	}

}
