/*
 * doInBackground deletes only the first path, on a worker thread. onPostExecute then hands
 * File.delete's result, false when nothing was deleted, to the callback on the main thread.
 */
package com.calvidor.worshipsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onResult(success);
    }
}
