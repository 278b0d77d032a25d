/*
 * Relays an HtmlFetchTask outcome to the owning Audio521332, passing a loaded ShoutcastInfo and
 * the captured item to showTrackInfo.
 */
package com.mivorio.dev546104.app960961;

final class Audio521332$16 implements HtmlFetchTask.LoadListener {
    final Audio521332 outer;
    final AudioItem item;

    Audio521332$16(Audio521332 audio521332, AudioItem audioItem) {
        outer = audio521332;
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
