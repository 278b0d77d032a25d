/*
 * Shows the track-info dialog for one AudioItem using only the item's title and description.
 */
package com.mivorio.dev546104.app960961;

final class Audio521352$18
		implements Runnable {
	final AudioItem item;
	final Audio521352 audio;

	Audio521352$18(final Audio521352 paramAudio, final AudioItem paramAudioData) {
		audio = paramAudio;
		item = paramAudioData;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideTrackInfoProgressBar();
		audio.resetTrackInfoCancellationListener();
		audio.trackInfoTitle = item.title;
		// No looked-up info exists on this path, so artist, album, year and shoutcast are blanked.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.createTrackInfoLayout();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
