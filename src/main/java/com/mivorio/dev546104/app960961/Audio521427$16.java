/*
 * Passes fetched stream info for one AudioItem back to the Audio521427 instance, and on the two
 * listed failures keeps the error message in its lastBadHtml field.
 */
package com.mivorio.dev546104.app960961;

final class Audio521427$16
    implements HtmlFetchTask.LoadListener
{

    final Audio521427 outer;

    final AudioItem item;

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only these two error codes keep the message
        if(errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = message;
        }
    }

    Audio521427$16(Audio521427 audio521427, AudioItem audioitem)
    {
        outer = audio521427;
        item = audioitem;
    }
}
