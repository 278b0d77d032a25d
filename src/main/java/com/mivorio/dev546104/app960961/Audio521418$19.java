package com.mivorio.dev546104.app960961;

import android.widget.Toast;

/**
 * This class provides an inner anonymous implementation of Runnable,
 * and shows a message that the track info could not be retrieved.
 */
final class Audio521418$19
		implements Runnable
{
	final Audio521418 owner;

	Audio521418$19(final Audio521418 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first so it does not stay open behind the failure message.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
