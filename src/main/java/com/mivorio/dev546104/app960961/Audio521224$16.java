package com.mivorio.dev546104.app960961;

/**
 * A {@link HtmlFetchTask.LoadListener} that passes loaded track info for an
 * audio item to the activity and records load errors.
 */
final class Audio521224$16 implements HtmlFetchTask.LoadListener {
  final Audio521224 audio;
  final AudioItem audioItem;
  
  Audio521224$16(Audio521224 audio, AudioItem audioItem) {
    this.audio = audio;
    this.audioItem = audioItem;
  }
  /**
   * Track info is handed to the activity together with the item it was requested for.
   */
  @Override
  public void onLoaded(ShoutcastInfo trackInfo) {
    audio.handleTrackInfo(audioItem, trackInfo);
  }
  @Override
  public void onError(String key, int code) {
    // Only these two error codes are remembered.
    if (code == -3 || code == -1) {
      // For any other error code, the previously stored key is left in place.
      audio.lastBadHtml = key;
    }
  }
}
