/*
 * Looks up the tags of one bundled file away from the caller's thread and reports them to the
 * listener. The descriptor given at execution is read in doInBackground with a
 * MediaMetadataRetriever, and the result, or null, goes to report() in onPostExecute; readTags,
 * release and report come from TrackInfoTask.
 */
package com.quavevia.developer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file from the descriptor the asset manager opened for it. The
 * descriptor is closed when the lookup ends.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoTask.Listener listener;

    AssetInfoTask(TrackInfoTask.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        // A missing descriptor gives a null result, and that null is still reported.
        if (params == null || params.length == 0 || params[0] == null)
        {
            return null;
        }
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An asset is a stretch of the package file: offset and length select it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Both clean-up steps run on success and on failure; the retriever is released before
            // the descriptor it reads from is closed.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        report(listener, info);
    }
}
