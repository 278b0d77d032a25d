/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev546104.app960961;

import android.widget.Toast;

final class Audio521340$19 implements Runnable
{
    final Audio521340 outer;
    
    Audio521340$19(Audio521340 paramAudio521340)
    {
        this.outer = paramAudio521340;
    }
    
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
