/*
 * Load listener for one AudioItem. On success it passes the ShoutcastInfo and that item to
 * outer.showTrackInfo. On error it may keep the returned HTML body in outer.lastBadHtml.
 */
package com.mivorio.dev546104.app960961;

final class Audio521340$16 implements HtmlFetchTask.LoadListener
{
    final Audio521340 outer;
    /**
     * Captured at construction so the callback reports on the item this fetch started for.
     */
    final AudioItem val$item;
    
    Audio521340$16(Audio521340 paramAudio521340, AudioItem paramAudioItem)
    {
        this.outer = paramAudio521340;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo paramShoutcastInfo)
    {
        this.outer.showTrackInfo(this.val$item, paramShoutcastInfo);
    }
    
    /**
     * Only statuses -3 and -1 store the body. Any other status leaves lastBadHtml as it was.
     */
    @Override
    public final void onError(String htmlBody, int status)
    {
        Audio521340 outer = this.outer;
        if ((status == -3) || ( status == -1) )
        outer.lastBadHtml = htmlBody;
    }
}
