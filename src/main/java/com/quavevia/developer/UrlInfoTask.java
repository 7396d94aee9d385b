/*
 * Reads a remote file's tags on a background thread: doInBackground gives the URL to a
 * MediaMetadataRetriever, reads the tags with readTags and frees the retriever in every case, and
 * onPostExecute passes the TrackInfo or null to report.
 */
package com.quavevia.developer;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
class UrlInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoTask.Listener listener;

    UrlInfoTask(TrackInfoTask.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        // A missing or empty URL skips the retriever and ends in onError.
        if (params == null || params.length == 0 || params[0] == null || params[0].length() == 0)
        {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The form with headers is the one that accepts http and https URLs.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        report(listener, info);
    }
}
