package com.jallefen.djtariksissemongko;

final class Audioplayer_1612337033_89f91350d4$17 implements TrackInfoListener {
	final Audioplayer_1612337033_89f91350d4 outer;
	final AudioItem item;
	Audioplayer_1612337033_89f91350d4$17(Audioplayer_1612337033_89f91350d4 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1612337033_89f91350d4.access$5300(outer);
		outer.infoTitle = item.title;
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
		Audioplayer_1612337033_89f91350d4.access$5100(outer);
		outer.infoReady = true;

		Audioplayer_1612337033_89f91350d4.access$5500(outer);
		outer.showDialog(2);
	}
}
