/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev546104.app960961;

import android.widget.Toast;

final class Audio521352$19
		implements Runnable {

	final Audio521352 audio;

	Audio521352$19(final Audio521352 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
	}
}
