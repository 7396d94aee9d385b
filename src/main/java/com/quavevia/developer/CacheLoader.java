/*
 * Declares only the callback that receives an item's URI and its new status.
 */
package com.quavevia.developer;

/**
 * Implemented by whatever owns a cache of audio files (AudioCacheService). StatusListener is told
 * each time an item's status changes.
 */
public interface CacheLoader
{
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
    }
}
