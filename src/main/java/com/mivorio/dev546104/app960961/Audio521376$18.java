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
			outer.hideTrackInfoProgressBar();
			// Same as the null-info path in the TrackInfoListener, except resetTrackInfoCancellationListener runs before
			// the fields are filled.
			outer.resetTrackInfoCancellationListener();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.createTrackInfoLayout();		
			outer.showingTrackInfo = true;
			outer.showDialog(2);
	}


}
