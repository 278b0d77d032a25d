/*
 * Starts activities for links: any address as an ACTION_VIEW intent, mivorio: links as an explicit
 * intent to the app's screen of the named class with an optional page extra, and sms links as
 * ACTION_SENDTO.
 */
package com.mivorio.dev546104.app960961;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links that the web view does not show itself: addresses in another app, and the app's own
 * mivorio: links in its own screens.
 */
final class UrlIntents {
    // The page of its site that a screen opens, e.g. "/second.html" (see Website727201.onCreate).
    private static final String NAVIGATION_PAGE = "com.mivorio.dev546104.app960961.NAVIGATION_PAGE";

    private UrlIntents() {
    }

    /**
     * Views the address in the app that handles it, usually a browser. Throws
     * ActivityNotFoundException when there is none.
     */
    static void openUrl(Context context, String url) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so callers pass an activity as the context.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a mivorio://ScreenName/page link in the app's screen of that class name, on that page.
     * Returns false when the app has no such screen.
     */
    static boolean openUri(Context context, Uri uri) {
        String screen = uri.getHost();
        // An opaque link such as mivorio:Screen has no host and opens nothing.
        if (screen == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + screen);
        // A class the manifest does not declare resolves to null, so false is returned before
        // startActivity could throw.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        String page = uri.getPath();
        if (page != null && page.length() > 0) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * An sms: or smsto: link as a new message to its recipients.
     */
    static Intent buildIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
