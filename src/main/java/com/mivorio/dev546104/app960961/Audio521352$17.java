package com.mivorio.dev546104.app960961;

final class Audio521352$17
		implements TrackInfoListener {

	final AudioItem item;
	final Audio521352 audio;

	Audio521352$17(final Audio521352 paramAudio, final AudioItem paramAudioData) {
		audio = paramAudio;
		item = paramAudioData;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo paramItunesInfo) {
		audio.removeDialog(3);
		Audio521352.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year blank. All fields are
		// set before showDialog so the dialog reads current values.
		if (null != paramItunesInfo) {
			audio.trackInfoArtist = paramItunesInfo.artist;
			audio.trackInfoAlbum = paramItunesInfo.album;
			audio.trackInfoYear = paramItunesInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio521352.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio521352.access$5500(audio);
		audio.showDialog(2);
	}
}
