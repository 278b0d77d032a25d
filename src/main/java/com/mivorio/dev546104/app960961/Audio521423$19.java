/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev546104.app960961;

import android.widget.Toast;

final class Audio521423_19 implements Runnable {
	
		 final Audio521423 activity;

	Audio521423_19(final Audio521423 audio  ) {
   	     activity = audio ;
	}

	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
