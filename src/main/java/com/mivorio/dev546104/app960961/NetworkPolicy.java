/*
 * Decides from the external storage state alone whether the download cache may be written or read:
 * writing needs MEDIA_MOUNTED, reading also accepts MEDIA_MOUNTED_READ_ONLY, and resuming queued
 * downloads follows the write rule.
 */
package com.mivorio.dev546104.app960961;

import android.os.Environment;

/**
 * When the download cache may be used. Its folder is on the external storage, so the answers
 * follow the storage's state.
 */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /**
     * Downloading into the cache and deleting from it need the storage mounted for writing.
     */
    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cached files can be played while the storage is mounted, even read-only.
     */
    static boolean isCacheEnabled() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads resume under the condition the service downloads under.
     */
    static boolean isDownloadAllowed() {
        // Delegating keeps the resume check the same as the download check, so a change to
        // isAllowed changes both.
        return isAllowed();
    }
}
