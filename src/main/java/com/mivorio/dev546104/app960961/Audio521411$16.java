/*
 * Listener for an HTML fetch about one item: on success it passes the ShoutcastInfo to the
 * activity's showTrackInfo, and on error codes -3 or -1 it keeps the HTML in lastBadHtml.
 */
package com.mivorio.dev546104.app960961;

final class Audio521411$16 implements HtmlFetchTask.LoadListener {
        final Audio521411 owner;
        final AudioItem item;

        Audio521411$16(Audio521411 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

			@Override
			public final void onLoaded(ShoutcastInfo result)
			{
				owner.showTrackInfo(item, result);
			}
			
			@Override
			public final void onError(String html, int error)
			{
				// Other error codes leave lastBadHtml unchanged.
				if (error == -3 || error == -1)
					owner.lastBadHtml = html;
			}
		}
