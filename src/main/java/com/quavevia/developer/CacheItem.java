/*
 * Holds the mutable cache state of one track. The copy constructor copies all four fields, which
 * are primitives, an enum or an immutable String, so changing the copy never changes the original.
 */
package com.quavevia.developer;

/**
 * One entry of an AudioCacheMap: the state of a remote track in the download cache. fileName is
 * the name of the cached file inside the cache directory (AudioCacheService.getFilePath turns it
 * into a path); stored is true while that file is kept; progress is the saved play progress.
 */
public class CacheItem
{
    public enum ItemStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public ItemStatus status = ItemStatus.NONE;
    public boolean stored;
    public String fileName = "";
    public int progress;

    public CacheItem()
    {
    }

    CacheItem(CacheItem other)
    {
        this.status = other.status;
        this.stored = other.stored;
        this.fileName = other.fileName;
        this.progress = other.progress;
    }

    /**
     * The item callers get when there is nothing to report: status NONE, not stored, no file.
     */
    public static CacheItem empty()
    {
        // A new instance on every call, so a caller that modifies the result changes nothing
        // shared.
        return new CacheItem();
    }
}
