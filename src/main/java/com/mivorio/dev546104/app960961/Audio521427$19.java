/*
 * Closes dialog 3 and tells the user, with a long toast, that the track info could not be
 * retrieved.
 */
package com.mivorio.dev546104.app960961;

import android.widget.Toast;

final class Audio521427$19
    implements Runnable
{

    final Audio521427 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio521427$19(Audio521427 audio521427)
    {
        outer = audio521427;
    }
}
