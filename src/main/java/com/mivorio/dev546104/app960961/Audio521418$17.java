/*
 * Fills the owner's track-info fields for one AudioItem from the metadata passed to onTrackInfo.
 * Before that it calls removeDialog(3) and cancels the timer; afterwards it sets up and refreshes
 * the page, then shows dialog 2.
 */
package com.mivorio.dev546104.app960961;

/**
 * This class provides an inner anonymous implementation of TrackInfoListener.
 */
final class Audio521418$17
		implements TrackInfoListener
{
	final Audio521418 owner;
	final AudioItem item;

	Audio521418$17(final Audio521418 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoTimer();
		owner.trackInfoTitle = item.title;
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setUpTrackInfoPage();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}

}
