/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, then builds the
 * layout and shows dialog 2. Dialog 3 and the progress bar are cleared first. The title and
 * description always come from the item, while artist, album and year come from the result.
 */
package com.mivorio.dev546104.app960961;

final class Audio521361$17 implements TrackInfoListener {
    final /* synthetic */ Audio521361 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio521361$17(Audio521361 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgressBar();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so values left from an earlier item are
        // never shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared in both cases because this result carries no shoutcast data.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.createTrackInfoLayout();
        // Set before resetTrackInfoCancellationListener runs, which differs from Audio521361$18.
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoCancellationListener();
        this.this$0.showDialog(2);
    }
}
