package com.mivorio.dev546104.app960961;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad network client, which is not part of this build: it loads no ad, so
 * every screen's ad layout stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdSettings.AdPosition.CONTENT);
    }

    static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdPosition position) {
    }

    static void resume() {
    }
}
