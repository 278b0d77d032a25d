/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev546104.app960961;

import android.widget.Toast;

final class Audio521433$19 implements Runnable {
    final Audio521433 audio;

    Audio521433$19(Audio521433 audioActivity) {
        audio = audioActivity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
