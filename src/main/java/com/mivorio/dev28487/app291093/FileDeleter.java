/*
 * Deletes one path on a background thread and hands the outcome to a callback on the main thread.
 */
package com.mivorio.dev28487.app291093;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports on the main thread whether it is gone. */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean successful);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Counts as success when the delete works or the file is already absent, so deleting the
        // same path twice still reports true. Only the first path given is used.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onResult(successful);
    }
}
