/*
 * Callback that copies a TrackInfo result for the captured item into the activity's track-info
 * fields, then removes dialog 3 and opens dialog 2 with a freshly built layout.
 */
package com.mivorio.dev546104.app960961;

final class Audio521392$17 implements TrackInfoListener {

    final Audio521392 this$0;

    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgressBar();
        this$0.trackInfoTitle = val$a.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.createTrackInfoLayout();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoCancellationListener();
        this$0.showDialog(2);
    }

    Audio521392$17(Audio521392 audio521392, AudioItem audioitem) {
        this$0 = audio521392;
        val$a = audioitem;
    }
}
