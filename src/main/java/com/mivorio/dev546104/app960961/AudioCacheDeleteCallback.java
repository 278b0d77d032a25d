package com.mivorio.dev546104.app960961;

/**
 * Callback for deleting the file of a cache merged by {@link AudioCacheService}; the result is ignored.
 */
final class AudioCacheDeleteCallback implements FileDeleteTask.DeleteCallback {
    final String path;
    final AudioCacheService service;

    AudioCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * The outcome is dropped; the service marks the merged file not found regardless of success.
     */
    @Override
    public final void onDeleted(boolean success) {
    }
}
