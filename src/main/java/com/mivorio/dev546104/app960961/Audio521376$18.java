package com.mivorio.dev546104.app960961;

final class Audio521376$18 implements Runnable {
	final Audio521376 outer;
	final AudioItem item;

	Audio521376$18(Audio521376 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
			outer.removeDialog(3);
			Audio521376.access$5300(outer);
			// Same as the null-info path in the TrackInfoListener, except access$5500 runs before
			// the fields are filled.
			Audio521376.access$5500(outer);
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			Audio521376.access$5100(outer);		
			outer.showingTrackInfo = true;
			outer.showDialog(2);
	}


}
