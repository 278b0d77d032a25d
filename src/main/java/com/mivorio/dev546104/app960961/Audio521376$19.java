/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev546104.app960961;

import android.widget.Toast;

final class Audio521376$19 implements Runnable {
	final Audio521376 outer;

	Audio521376$19(Audio521376 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
			outer.removeDialog(3);
			Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
			toast.show();		
	}


}
