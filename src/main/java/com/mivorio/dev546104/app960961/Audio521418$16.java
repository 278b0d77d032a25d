/*
 * Forwards the outcome of an HtmlFetchTask for one AudioItem to the owning Audio521418: loaded
 * info is shown for that item, and the failing path is recorded only for response codes -3 and -1.
 */
package com.mivorio.dev546104.app960961;

/**
 * This class provides an inner anonymous implementation of HtmlFetchTask.LoadListener.
 */
final class Audio521418$16
		implements HtmlFetchTask.LoadListener
{
	final Audio521418 owner;
	final AudioItem item;

	Audio521418$16(final Audio521418 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String path, int httpResponseCode)
	{
		if (httpResponseCode == -3
				|| httpResponseCode == -1)
		{
			owner.lastBadHtml = path;
		}
	}
}
