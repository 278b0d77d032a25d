/*
 * Turns links from the web screen into addresses another app can open: an intent: link is reduced
 * to the data address its Intent carries, and any other link passes through unchanged.
 */
package com.mivorio.dev546104.app960961;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Prepares the links that the web screen hands to other apps.
 */
final class SchemeIntentBuilder {
    private SchemeIntentBuilder() {
    }

    /**
     * The callers tag each link with a number; nothing is decoded from it, and the link is handed
     * on unchanged.
     */
    static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /**
     * An intent: link (intent://...#Intent;scheme=...;end) stands for the address its app opens;
     * any other link is opened as it is.
     */
    static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
    }
}
