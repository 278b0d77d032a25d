/*
 * Fills the activity's now playing fields from an audio item and the track info received for it,
 * then closes dialog 3 and shows dialog 2 as the now playing dialog.
 */
package com.mivorio.dev546104.app960961;

/**
 * A {@link TrackInfoListener} that shows the now playing dialog with the track
 * info received for an audio item.
 */
final class Audio521224$17 implements TrackInfoListener {
  final Audio521224 audio;
  final AudioItem audioItem;
  
  Audio521224$17(Audio521224 audio, AudioItem audioItem) {
    this.audio = audio;
    this.audioItem = audioItem;
  }
  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.finishTrackInfoRequest();
    audio.nowPlayingTitle = audioItem.title;
    // A null result still opens the dialog, with artist, album and track set to empty strings so
    // values from an earlier item are not shown.
    if (trackInfo != null) {
      audio.nowPlayingArtist = trackInfo.artist;
      audio.nowPlayingAlbum = trackInfo.album;
      audio.nowPlayingTrack = trackInfo.title;
    } else {
      audio.nowPlayingArtist = "";
      audio.nowPlayingAlbum = "";
      audio.nowPlayingTrack = "";
    }
    audio.nowPlayingComment = "";
    audio.nowPlayingDescription = audioItem.description;
    audio.setNowPlaying();
    audio.nowPlayingShown = true;
    audio.prepareNowPlaying();
    audio.showDialog(2);
  }
}
