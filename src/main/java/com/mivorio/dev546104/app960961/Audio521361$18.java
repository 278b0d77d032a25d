/*
 * Fallback that shows the item's title and description with artist, album, year and shoutcast all
 * blank. It clears dialog 3, the progress bar and the cancellation listener before building the
 * layout and showing dialog 2.
 */
package com.mivorio.dev546104.app960961;

final class Audio521361$18 implements Runnable {
    final /* synthetic */ Audio521361 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio521361$18(Audio521361 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgressBar();
        this.this$0.resetTrackInfoCancellationListener();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Blanking these fields keeps an earlier item's details out of the dialog.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.createTrackInfoLayout();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
