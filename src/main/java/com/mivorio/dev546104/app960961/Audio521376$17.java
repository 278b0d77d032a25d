/*
 * Receives track info for one AudioItem and shows it in the owning Audio521376 activity. It first
 * removes dialog 3 and the progress bar, then fills the activity's track-info fields from the item
 * and the TrackInfo, leaving artist, album and year blank when the info is null. It then rebuilds
 * the layout and shows dialog 2.
 */
package com.mivorio.dev546104.app960961;

final class Audio521376$17 implements TrackInfoListener {
	final Audio521376 outer;
	final AudioItem item;

	Audio521376$17(Audio521376 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.hideTrackInfoProgressBar();
			if (trackInfo != null) {
				outer.trackInfoTitle = item.title;
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
				outer.trackInfoShoutcast = "";
				outer.trackInfoDescription = item.description;
				// The layout is rebuilt only after all the fields are set, because it is built
				// from them.
				outer.createTrackInfoLayout();	
				outer.showingTrackInfo = true;
				outer.resetTrackInfoCancellationListener();
				outer.showDialog(2);
			} else {
				outer.trackInfoTitle = item.title;
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
				outer.trackInfoShoutcast = "";
				outer.trackInfoDescription = item.description;
				outer.createTrackInfoLayout();		
				outer.showingTrackInfo = true;
				outer.resetTrackInfoCancellationListener();
				outer.showDialog(2);
			}
	}


}
