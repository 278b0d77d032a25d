/*
 * Receives broadcasts but takes no action, since onReceive is empty.
 */
package com.mivorio.dev546104.app960961;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
    }
}
