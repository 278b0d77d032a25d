/*
 * Handles a TrackInfo lookup for the captured item by filling the owning Audio521277's track-info
 * fields, rebuilding its layout and replacing dialog 3 with dialog 2; the title and description
 * always come from the item.
 */
package com.mivorio.dev546104.app960961;

final class Audio521277$17 implements TrackInfoListener {
    final Audio521277 outer;
    final AudioItem item;

    Audio521277$17(Audio521277 audio521277, AudioItem audioItem) {
        outer = audio521277;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.hideTrackInfoProgressBar();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.createTrackInfoLayout();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoCancellationListener();
        outer.showDialog(2);
    }
}
