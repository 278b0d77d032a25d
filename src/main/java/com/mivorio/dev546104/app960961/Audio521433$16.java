/*
 * Listener for an HtmlFetchTask: a success passes the fetched ShoutcastInfo and the captured item
 * to showTrackInfo on the activity, and error code -3 or -1 records the failed URL in lastBadHtml.
 */
package com.mivorio.dev546104.app960961;

final class Audio521433$16 implements HtmlFetchTask.LoadListener {
    final Audio521433 audio;
    final AudioItem      item;

    Audio521433$16(Audio521433 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo results) {
    	audio.showTrackInfo(item, results);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Other error codes leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = url;
        }
    }
}
