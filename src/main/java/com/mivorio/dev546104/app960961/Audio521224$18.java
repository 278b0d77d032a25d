/*
 * Opens the now playing dialog for an audio item with no track info: it closes dialog 3, sets only
 * the item's title and description, and shows dialog 2.
 */
package com.mivorio.dev546104.app960961;

/**
 * The {@code Runnable} that shows the now playing dialog without track info.
 */
final class Audio521224$18 implements Runnable {
  final Audio521224 audio;
  final AudioItem audioItem;
  
  Audio521224$18(Audio521224 audio, AudioItem audioItem) {
    this.audio = audio;
    this.audioItem = audioItem;
  }
  @Override
  public void run() {
      audio.removeDialog(3);
      audio.finishTrackInfoRequest();
      audio.prepareNowPlaying();
      audio.nowPlayingTitle = audioItem.title;
      // Clearing these fields keeps values from an earlier item out of the dialog.
      audio.nowPlayingArtist = "";
      audio.nowPlayingAlbum = "";
      audio.nowPlayingTrack = "";
      audio.nowPlayingComment = "";
      audio.nowPlayingDescription = audioItem.description;
      audio.setNowPlaying();
      audio.nowPlayingShown = true;
      audio.showDialog(2);
  }
}
