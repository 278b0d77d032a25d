/*
 * Listener for an HtmlFetchTask that shows track info for the captured item on success, and on
 * error codes -3 or -1 keeps the returned string in lastBadHtml.
 */
package com.mivorio.dev546104.app960961;

final class Audio521392$16 implements HtmlFetchTask.LoadListener {

    final Audio521392 this$0;

    final AudioItem val$a;

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        this$0.showTrackInfo(val$a, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }

    Audio521392$16(Audio521392 audio521392, AudioItem audioitem) {
        this$0 = audio521392;
        val$a = audioitem;
    }
}
