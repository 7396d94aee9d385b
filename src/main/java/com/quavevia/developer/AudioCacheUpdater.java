/*
 * Applies one finished download to a cache file from a service rather than from the screen. The
 * map comes from AudioCacheService when it is registered, so the map in memory and its file stay
 * in step; otherwise it is read from the file or created for it. Three setters then mark the
 * entry, and write() saves the whole map.
 */
package com.quavevia.developer;

import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED records a finished download in a cache file other than the current one: in the
 * map of AUDIO_CACHE_FILENAME (the registered one, else the file's content, else a new map) KEY
 * is kept as DOWNLOADED at PATH and the file is written. Answers SAVED with every extra echoed;
 * CANCELLED when that file was merged away (marked not found); ERROR when the request is
 * incomplete or the file cannot be read or written. Started with startForegroundService.
 */
public class AudioCacheUpdater extends CacheFileService
{
    public static final String ACTION_SET_DOWNLOADED = "com.quavevia.developer.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", true);
    }

    @Override
    void handle(Intent request)
    {
        String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        // The action must match and all three extras must be non-empty; otherwise nothing is read
        // or written.
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction()) || isEmpty(fileName) || isEmpty(key) || isEmpty(path))
        {
            reply(request, "ERROR");
            return;
        }
        // Checked before any I/O: without it, the write below would create a merged-away file
        // anew.
        if (AudioCacheService.isNotFound(this, fileName))
        {
            reply(request, "CANCELLED");
            return;
        }
        try
        {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
            {
                // Without a registered map, a missing file starts an empty map, which the write
                // below then creates.
                map = file.exists() ? AudioCacheMap.read(file, null) : new AudioCacheMap(null);
            }
            // The path is stored first, and setKeep and setStatus then update that same entry;
            // only setStatus can notify a status listener.
            map.setPath(key, path);
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            // The whole map is written, registered or read, so changes already held in a
            // registered map are saved too.
            map.write(file);
            reply(request, "SAVED");
        }
        catch (Exception e)
        {
            reply(request, "ERROR");
        }
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }
}
