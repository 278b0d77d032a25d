/*
 * Runnable that removes dialog 3 from the owning Audio521277 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev546104.app960961;

import android.widget.Toast;

final class Audio521277$19 implements Runnable {
    final Audio521277 outer;

    Audio521277$19(Audio521277 audio521277) {
        outer = audio521277;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
