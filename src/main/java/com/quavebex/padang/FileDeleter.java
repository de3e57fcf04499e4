/*
 * Runs deletions in AsyncTask's background and hands the combined result to the callback on the
 * main thread.
 */
package com.quavebex.padang;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on the main thread. Success means that none of
 * the files is left.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File f = new File(path);
            // A file that is already gone counts as deleted. A failed delete marks the result
            // false but does not stop the remaining files.
            if (f.exists() && !f.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // callback must be non-null.
        callback.onDeleted(success);
    }
}
