/*
 * Deletes each given path on a background thread and tells an optional DeleteCallback on the main
 * thread whether every delete succeeded.
 */
package com.mivorio.dev794332.app991582;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure, and one failed delete makes
            // the result false. With no paths the result stays true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With a null callback the outcome is dropped.
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
