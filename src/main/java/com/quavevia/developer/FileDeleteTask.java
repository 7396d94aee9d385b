/*
 * Runs the deletes off the main thread and folds every per-path outcome into one flag, which
 * onPostExecute hands to the listener on the main thread.
 */
package com.quavevia.developer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files named by its arguments in the background and tells the listener, on the main
 * thread, whether every one of them is gone. A file that does not exist counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            // A null or empty path makes the whole result false, but the loop goes on, so {"",
            // "/x"} still deletes /x and reports false.
            if (path == null || path.length() == 0)
            {
                deleted = false;
                continue;
            }
            File file = new File(path);
            if (file.exists() && !file.delete())
            {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (this.listener != null)
        {
            // A null result counts as failure, and with no listener the outcome is dropped.
            this.listener.onResult(deleted != null && deleted);
        }
    }
}
