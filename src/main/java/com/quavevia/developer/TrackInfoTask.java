/*
 * Shared base for the tag lookups: a subclass reads tags on a background thread with readTags,
 * frees its retriever with release, and passes the result to report from onPostExecute. report
 * maps a TrackInfo onto onTrackInfo and null onto onError. The helpers are static and keep no task
 * state.
 */
package com.quavevia.developer;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup. The screen keeps the running one in a single field so that cancelling the
 * progress dialog can cancel it with cancel(true); a cancelled lookup reports nothing.
 * Results are reported on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * onTrackInfo receives the tags read; any of them may be null or empty. onError means the
     * file could not be read or holds none of the four tags.
     */
    interface Listener
    {
        void onTrackInfo(String title, String artist, String album, String year);

        void onError();
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. The album
     * artist stands in for a missing artist. Null when none of the four is present.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // isEmpty also treats an empty artist string as missing, so a file with only an album
        // artist still reports one as the artist.
        if (isEmpty(artist))
        {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // With all four missing this returns null, which report turns into onError; one present
        // tag is enough for onTrackInfo.
        if (isEmpty(title) && isEmpty(artist) && isEmpty(album) && isEmpty(year))
        {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }

    /**
     * Tags found go to onTrackInfo, no tags to onError. A missing listener is ignored.
     */
    static void report(Listener listener, TrackInfo info)
    {
        if (listener == null)
        {
            return;
        }
        if (info != null)
        {
            listener.onTrackInfo(info.title, info.artist, info.album, info.year);
        }
        else
        {
            listener.onError();
        }
    }

    /**
     * Frees the retriever's native resources; a failure to do so changes nothing for the result.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        // Everything is caught because release runs from finally blocks, where a thrown exception
        // would replace the task's result.
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static boolean isEmpty(String text)
    {
        return text == null || text.length() == 0;
    }
}
