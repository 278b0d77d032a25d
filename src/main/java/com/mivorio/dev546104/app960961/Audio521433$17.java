/*
 * Callback that removes dialog 3, hides the progress bar, fills the activity's track-info fields
 * from the result and the captured item, then builds the layout and shows dialog 2.
 */
package com.mivorio.dev546104.app960961;

final class Audio521433$17 implements TrackInfoListener {
    final Audio521433 audio;
    final AudioItem      item;

    Audio521433$17(Audio521433 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.hideTrackInfoProgressBar();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.createTrackInfoLayout();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoCancellationListener();
        audio.showDialog(2);
    }
}
