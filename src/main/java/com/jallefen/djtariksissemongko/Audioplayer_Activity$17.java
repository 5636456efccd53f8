package com.jallefen.djtariksissemongko;

/**
 * Builds the activity's track info from the remote result for one item, then swaps dialog 3 for
 * dialog 2.
 */
final class Audioplayer_Activity$17 implements RemoteTrackInfoListener {

	final AudioItem item;
	
	final Audioplayer_Activity owner;
	
	Audioplayer_Activity$17(final Audioplayer_Activity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onRemoteTrackInfo(RemoteTrackInfo remoteInfo) {
		owner.removeDialog(3);
		Audioplayer_Activity.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and genre. Title and path
		// always come from the item.
		if (remoteInfo != null) {
			owner.trackInfoArtist = remoteInfo.artist;
			owner.trackInfoAlbum = remoteInfo.album;
			owner.trackInfoGenre = remoteInfo.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoPath = item.path;
		Audioplayer_Activity.access$5100(owner);
		owner.hasTrackInfo = true;
		Audioplayer_Activity.access$5500(owner);
		owner.showDialog(2);
	}

}
