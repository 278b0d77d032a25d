/*
 * Receives the track-info lookup result for one AudioItem and fills the Audio521352 track-info
 * fields from it before showing dialog 2.
 */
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
	public final void onTrackInfo(final TrackInfo paramItunesInfo) {
		audio.removeDialog(3);
		audio.hideTrackInfoProgressBar();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank and only the
		// item's own title and description.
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
		audio.createTrackInfoLayout();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoCancellationListener();
		audio.showDialog(2);
	}
}
