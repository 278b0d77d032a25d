/*
 * Fills the activity's track fields from one AudioItem alone, blanking artist, album, year and
 * comment, then marks the info updated and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev546104.app960961;

final class Audio521423_18 implements Runnable {
	
		 final Audio521423 activity;
		 final AudioItem item;
		
	Audio521423_18(final Audio521423 audio,final AudioItem trackItem ) {
   	     activity = audio;
		 item = trackItem;
	}
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Unlike the TrackInfo listener, this resets the dialog before the fields are set.
		activity.resetTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfo();
		activity.trackInfoUpdated = true;
		activity.showDialog(2);
	}
}
