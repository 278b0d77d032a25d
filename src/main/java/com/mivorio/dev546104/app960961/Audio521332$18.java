/*
 * Runnable that opens the track-info dialog for the captured item from its title and description
 * alone, blanking artist, album, year and Shoutcast, after removing dialog 3 and hiding the
 * progress bar.
 */
package com.mivorio.dev546104.app960961;

final class Audio521332$18 implements Runnable {
    final Audio521332 outer;
    final AudioItem item;

    Audio521332$18(Audio521332 audio521332, AudioItem audioItem) {
        outer = audio521332;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideTrackInfoProgressBar();
        outer.resetTrackInfoCancellationListener();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.createTrackInfoLayout();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
