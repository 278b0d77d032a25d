/*
 * Relays an HtmlFetchTask outcome to the owning Audio521277, passing a loaded ShoutcastInfo and
 * the captured item to showTrackInfo.
 */
package com.mivorio.dev546104.app960961;

final class Audio521277$16 implements HtmlFetchTask.LoadListener {
    final Audio521277 outer;
    final AudioItem item;

    Audio521277$16(Audio521277 audio521277, AudioItem audioItem) {
        outer = audio521277;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int retrying) {
        // Only the codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
        if (retrying == -3 || retrying == -1) {
            outer.lastBadHtml = html;
        }
    }
}
