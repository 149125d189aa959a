/*
 * AsyncTask that deletes the given paths on a background thread and passes the combined result
 * back through Callback when the work is done.
 */
package com.briradex.songs.amardig;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure; with no paths the
            // result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
