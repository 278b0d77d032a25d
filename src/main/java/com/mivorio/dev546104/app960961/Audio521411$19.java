/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev546104.app960961;

import android.widget.Toast;

final class Audio521411$19 implements Runnable {
        final Audio521411 owner;

        Audio521411$19(Audio521411 activity)
        {
            owner = activity;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);

            // A duration of 1 equals Toast.LENGTH_LONG.
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }
    }
