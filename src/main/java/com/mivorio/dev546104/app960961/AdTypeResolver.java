/*
 * Two static helpers: getAdType reads the manifest label's resource id, and getAppName resolves
 * such an id to its text.
 */
package com.mivorio.dev546104.app960961;

import android.content.Context;

/**
 * The app's name, as the screens show and share it.
 */
final class AdTypeResolver {
    private AdTypeResolver() {
    }

    /**
     * The string id of the app's name: the manifest's label.
     */
    static int getAdType(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
