package com.jallefen.djtariksissemongko;

final class Audioplayer_1612337033_89f91350d4$18 implements Runnable {
	final Audioplayer_1612337033_89f91350d4 outer;
	final AudioItem item;
	Audioplayer_1612337033_89f91350d4$18(Audioplayer_1612337033_89f91350d4 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1612337033_89f91350d4.access$5300(outer);
		
		Audioplayer_1612337033_89f91350d4.access$5500(outer);
		
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoNotes = "";
		outer.infoDescription = item.description;
		Audioplayer_1612337033_89f91350d4.access$5100(outer);
		outer.infoReady = true;
		
		outer.showDialog(2);
	}
}
