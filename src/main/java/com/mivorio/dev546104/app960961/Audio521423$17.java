/*
 * Shows the track details for one AudioItem in the activity: it removes dialog 3, fills title and
 * description from the item and artist, album and year from the TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev546104.app960961;

final class Audio521423_17 implements TrackInfoListener {
	
		final Audio521423 activity;
		final AudioItem item;
		
	Audio521423_17(final Audio521423 audio,final AudioItem trackItem )
	{
   	    activity = audio ;
		item = trackItem ;
	}
	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackTitle = item.title;
		// A null TrackInfo still opens the dialog, with only the item's title and description
		// filled in.
		if (ti != null) {
			activity.trackArtist = ti.artist;
			activity.trackAlbum = ti.album;
			activity.trackYear = ti.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfo();
		activity.trackInfoUpdated = true;
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
	}
}
