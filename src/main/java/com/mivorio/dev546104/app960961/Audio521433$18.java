/*
 * Runnable that shows the track-info dialog with only the item's title and description, clearing
 * artist, album, year and shoutcast fields. It does the same as the TrackInfoListener callback
 * given a null result, except that it resets the cancellation listener before building the layout.
 */
package com.mivorio.dev546104.app960961;

final class Audio521433$18 implements Runnable {
    final Audio521433 audio;
    final AudioItem      item;

    Audio521433$18(Audio521433 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideTrackInfoProgressBar();
        audio.resetTrackInfoCancellationListener();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.createTrackInfoLayout();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
