/*
 * Receives a fetch result for one AudioItem. On success it hands the item and its ShoutcastInfo to
 * showTrackInfo.
 */
package com.mivorio.dev546104.app960961;

final class Audio521361$16 implements HtmlFetchTask.LoadListener {
    final /* synthetic */ Audio521361 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio521361$16(Audio521361 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml; any other code is
        // ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.this$0.lastBadHtml = html;
        }
    }
}
