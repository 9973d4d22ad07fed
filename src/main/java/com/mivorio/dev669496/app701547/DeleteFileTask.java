/*
 * Removes one file on an AsyncTask worker thread and hands the boolean result of File.delete to
 * the callback on the main thread.
 */
package com.mivorio.dev669496.app701547;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on it.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false comes back when the file did not exist or could not
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
