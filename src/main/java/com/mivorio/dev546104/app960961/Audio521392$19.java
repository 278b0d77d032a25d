/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev546104.app960961;

import android.widget.Toast;

final class Audio521392$19 implements Runnable {

    final Audio521392 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio521392$19(Audio521392 audio521392) {
        this$0 = audio521392;
    }
}
