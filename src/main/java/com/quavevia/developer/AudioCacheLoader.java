/*
 * Handles one request per file name: the named file in the app's private files is parsed into an
 * AudioCacheMap and registered under that same name. Later code, such as AudioCacheSaver and
 * AudioCacheUpdater, finds the map by that name through AudioCacheService.getCacheMap.
 */
package com.quavevia.developer;

import android.content.Intent;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with
 * AudioCacheService.registerCacheMap. Answers LOADED, FILE_NOT_FOUND, ERROR (or CANCELLED), with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends CacheFileService
{
    public AudioCacheLoader()
    {
        // Passes false where the saver and the updater, which are started in the foreground, pass
        // true.
        super("AudioCacheLoader", false);
    }

    @Override
    void handle(Intent request)
    {
        String fileName = request.getStringExtra(EXTRA + "FILENAME");
        try
        {
            // getFileStreamPath throws on a name that holds a path separator, and the catch below
            // turns that into ERROR.
            File file = getFileStreamPath(fileName);
            if (!file.exists())
            {
                reply(request, "FILE_NOT_FOUND");
                return;
            }
            // The map is read without a delete listener.
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(file, null));
            reply(request, "LOADED");
        }
        catch (Exception e)
        {
            // A bad name, an unreadable file or one that is not a cache file.
            reply(request, "ERROR");
        }
    }
}
