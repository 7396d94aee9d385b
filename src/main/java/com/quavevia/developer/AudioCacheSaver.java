/*
 * Writes a map that was registered earlier back to its file in the app's private files. The map is
 * found through AudioCacheService.getCacheMap by the FILENAME extra and saved with write(), so the
 * file changes only after a full write.
 */
package com.quavevia.developer;

import android.content.Intent;

/**
 * Writes the map registered under FILENAME to that file in the app's files. Started with
 * startForegroundService, so it runs in the foreground. Answers SAVED, ERROR (or CANCELLED), with
 * FILENAME echoed.
 */
public class AudioCacheSaver extends CacheFileService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver", true);
    }

    @Override
    void handle(Intent request)
    {
        String fileName = request.getStringExtra(EXTRA + "FILENAME");
        // Only a map registered earlier, for example by AudioCacheLoader, can be saved; the file
        // is never read here.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        try
        {
            if (map == null)
            {
                // Thrown so that the single catch below answers ERROR for a missing map as well.
                throw new IllegalStateException("No cache map registered as " + fileName);
            }
            map.write(getFileStreamPath(fileName));
            reply(request, "SAVED");
        }
        catch (Exception e)
        {
            reply(request, "ERROR");
        }
    }
}
