/*
 * Reads the user's player type from the default shared preferences under the key "PLAYER_TYPE",
 * with STREAM when nothing is stored.
 */
package com.mivorio.dev546104.app960961;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * STREAM unless the user chose another player type.
     */
    static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
