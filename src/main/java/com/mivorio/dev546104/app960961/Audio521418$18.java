package com.mivorio.dev546104.app960961;

/**
 * This class provides an inner anonymous implementation of Runnable,
 * and shows the track info dialog without metadata.
 */
final class Audio521418$18
		implements Runnable
{
	final Audio521418 owner;
	final AudioItem item;

	Audio521418$18(final Audio521418 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoTimer();
		owner.refreshTrackInfo();
		// Only the title and description come from the item. The other fields are emptied,
		// matching the null-metadata case in Audio521418$17.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setUpTrackInfoPage();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
