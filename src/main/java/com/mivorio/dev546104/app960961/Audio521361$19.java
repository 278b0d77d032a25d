/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev546104.app960961;

import android.widget.Toast;

final class Audio521361$19 implements Runnable {
    final /* synthetic */ Audio521361 this$0;

    Audio521361$19(Audio521361 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
