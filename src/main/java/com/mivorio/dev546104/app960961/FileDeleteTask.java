/*
 * Runs on a background thread, tries to delete each given path, and hands a single success flag to
 * the callback on the main thread.
 */
package com.mivorio.dev546104.app960961;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether every
 * file was deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= does not short-circuit, so every path is tried even after a failed one. With
            // no paths at all the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected final void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
