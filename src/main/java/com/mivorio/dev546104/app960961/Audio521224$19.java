package com.mivorio.dev546104.app960961;

import android.widget.Toast;

/**
 * The {@code Runnable} to notify the user that track info was not retrieved.
 */
final class Audio521224$19 implements Runnable {
  final Audio521224 audio;
  
  Audio521224$19(Audio521224 audio) {
    this.audio = audio;
  }
  @Override
  public void run() {
    // Dialog 3 is closed without showing dialog 2, so the toast is the only feedback.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
