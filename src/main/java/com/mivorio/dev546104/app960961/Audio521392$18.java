package com.mivorio.dev546104.app960961;

/**
 * Like the track info listener, but artist, album and year are always empty. Here
 * resetTrackInfoCancellationListener runs before the fields are set, not after.
 */
final class Audio521392$18 implements Runnable {
    final Audio521392 this$0;
    final AudioItem val$a;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgressBar();
        this$0.resetTrackInfoCancellationListener();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.createTrackInfoLayout();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio521392$18(Audio521392 audio521392, AudioItem audioitem) {
        this$0 = audio521392;
        val$a = audioitem;
    }
}
