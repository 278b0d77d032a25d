/*
 * Small checks and conversions on Uris: scheme tests for the app's own links and web links, dial
 * and display forms, and a shortened web address.
 */
package com.mivorio.dev546104.app960961;

import android.net.Uri;

/**
 * Reads the links that the web screen is asked to open.
 */
final class UriUtils {
    private UriUtils() {
    }

    /**
     * The app's own links (mivorio:), which open its screens.
     */
    static boolean isInternalLink(Uri uri) {
        // The comparison is case-sensitive, unlike isWebUri, so a link starting MIVORIO: does not
        // count as internal.
        return "mivorio".equals(uri.getScheme());
    }

    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    static Uri toDialUri(Uri uri) {
        // Keeps the number part, e.g. 555-0100 from tel:555-0100, and rebuilds it as a tel: Uri,
        // re-encoding what needs it.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /**
     * The link as the user would read it, without %-escapes.
     */
    static String getDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A web address without its scheme and trailing slash, e.g. "example.com" for
     * "https://example.com/".
     */
    static String formatUrl(String url) {
        String formatted = url.replaceFirst("(?i)^https?://", "");
        if (formatted.endsWith("/")) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        return formatted;
    }
}
