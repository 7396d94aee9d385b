/*
 * Tracks, per URI, a download's status, whether its file is kept, the file's name and its saved
 * progress, and persists them as a JSON cache file. The setters create entries on demand through
 * getOrAdd, and setStatus notifies statusListener outside the lock. absorb merges a newer map and
 * deletes the files it supersedes through FileDeleteTask, reporting each result to deleteListener.
 * read and write convert to and from the file, and EMPTY refuses every change.
 */
package com.quavevia.developer;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries, keyed by the track's URI. Files live in getDirectory() on external
 * storage; an item records the file's name there. The map is shared between the main thread and
 * the loader, saver and updater threads, so every access to the entries is synchronized.
 * A cache file is the map as JSON: {"items": {uri: {"status", "stored", "file", "progress"}}}.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * The map that holds nothing and keeps nothing: its setters are ignored.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder is relative to the external storage root, so getDirectory() resolves it under
     * getExternalStorageDirectory().
     */
    private static final String CACHE_FOLDER = "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio";

    /**
     * Called after a status change on the thread that made it, and never while this map's lock is
     * held.
     */
    public CacheLoader.StatusListener statusListener;
    /**
     * Told of each file deletion that absorb() starts; it may be null and is read only when a
     * result arrives.
     */
    public DeleteCallback deleteListener;

    /**
     * Insertion order is kept, so write() outputs entries in the order their keys were first
     * added; putting an existing key again does not move it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key)
    {
        return key != null && this.items.containsKey(key);
    }

    public synchronized CacheItem.ItemStatus getStatus(String key)
    {
        CacheItem item = key != null ? this.items.get(key) : null;
        // An unknown or null key reads as NONE, the same as an entry whose status is NONE.
        return item != null ? item.status : CacheItem.ItemStatus.NONE;
    }

    /**
     * Sets the item's status, adding the item if needed, and tells the status listener when the
     * status changed.
     */
    public void setStatus(String key, CacheItem.ItemStatus status)
    {
        boolean changed;
        synchronized (this)
        {
            // For a new key getOrAdd returns a fresh item that is not yet in the map, so
            // containsKey below can still tell a new entry from an existing one.
            CacheItem item = getOrAdd(key);
            if (item == null || status == null)
            {
                return;
            }
            // A new key always counts as changed, even when it is set to NONE; setting QUEUED
            // twice on one key notifies only once.
            changed = !this.items.containsKey(key) || item.status != status;
            item.status = status;
            this.items.put(key, item);
        }
        // The listener is copied into a local and called after the synchronized block, so the
        // callback runs without this map's lock held.
        CacheLoader.StatusListener listener = this.statusListener;
        if (changed && listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets whether the item's file is kept (CacheItem.stored), adding the item if needed.
     */
    public synchronized void setKeep(String key, boolean keep)
    {
        CacheItem item = getOrAdd(key);
        if (item != null)
        {
            item.stored = keep;
            this.items.put(key, item);
        }
    }

    /**
     * Sets the saved progress of a known item; unknown keys are ignored.
     */
    public synchronized void setProgress(String key, int progress)
    {
        CacheItem item = key != null && this != EMPTY ? this.items.get(key) : null;
        if (item != null)
        {
            item.progress = progress;
        }
    }

    /**
     * Records where the item's file is. A path inside getDirectory() is kept as the bare file name.
     */
    public synchronized void setPath(String key, String path)
    {
        CacheItem item = getOrAdd(key);
        if (item != null)
        {
            // For example, getDirectory() followed by "/abc_song.mp3" is stored as "abc_song.mp3";
            // a path elsewhere is stored whole, and getFilePath later returns it unchanged because
            // it is absolute.
            item.fileName = toFileName(path);
            this.items.put(key, item);
        }
    }

    /**
     * The full path of the item's file, or "" when the item has none.
     */
    public synchronized String getItemPath(String key)
    {
        CacheItem item = key != null ? this.items.get(key) : null;
        // A bare name is resolved against getDirectory() as it is at the time of this call.
        return item != null ? getFilePath(item.fileName) : "";
    }

    /**
     * A path in getDirectory() for the URL's file: the hash of the whole URL, so that equal names
     * from different places do not collide, then the URL's last path segment.
     */
    public String generatePath(String url)
    {
        String name = url != null ? url : "";
        int end = name.length();
        // The name ends at the first '?' or '#', whichever comes first, so a query or fragment
        // never reaches the file name.
        for (char c : new char[] {'?', '#'})
        {
            int pos = name.indexOf(c);
            if (pos >= 0 && pos < end)
            {
                end = pos;
            }
        }
        name = name.substring(0, end);
        // Keeps the text after the last '/' and replaces every character other than letters,
        // digits, '.', '_' and '-' with '_'; ".../x/My Song.mp3?a=1" becomes "My_Song.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64)
        {
            // The last 64 characters are kept, so the extension survives the cut.
            name = name.substring(name.length() - 64);
        }
        // An empty name or one made only of dots, as from a URL ending in '/', becomes "audio".
        if (name.length() == 0 || name.matches("\\.*"))
        {
            name = "audio";
        }
        // The hex hash covers the full URL, query included, so equal URLs always give equal paths;
        // a null URL hashes as 0.
        String hash = Integer.toHexString(url != null ? url.hashCode() : 0);
        return new File(getDirectory(), hash + "_" + name).getAbsolutePath();
    }

    public String getDirectory()
    {
        // Computed on each call, so it follows the current external storage root.
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }

    /**
     * True when the item's file is kept and named; whether the file still exists is the caller's
     * check.
     */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null && item.stored && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * A copy of the item, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getCacheItem(String key)
    {
        CacheItem item = key != null ? this.items.get(key) : null;
        // Callers get a copy, so changing it leaves the entry in the map as it was.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * Folds other's entries into this map. other holds the newer state, so its entries win, except
     * that a file this map keeps is not forgotten: when only this map keeps a file, the file and
     * the flag stay; when both keep different files for one key, this map's file is deleted.
     */
    public void absorb(AudioCacheMap other)
    {
        // EMPTY never takes entries, and absorbing itself would change nothing.
        if (other == null || other == this || this == EMPTY)
        {
            return;
        }
        List<String[]> doomed = new ArrayList<>();
        Map<String, CacheItem> theirs;
        // other's entries are copied under other's lock alone and merged later under this lock
        // alone, so the two locks are never held together, even when two maps absorb each other.
        synchronized (other)
        {
            theirs = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
            {
                theirs.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet())
            {
                String key = e.getKey();
                CacheItem merged = e.getValue();
                CacheItem mine = this.items.get(key);
                // Only entries this map keeps need care; any other entry is replaced by other's
                // copy as it is.
                if (mine != null && mine.stored)
                {
                    // Example: mine kept at a.mp3, theirs not kept with status NONE gives a kept
                    // entry at a.mp3 with mine's status; had theirs been QUEUED, QUEUED would
                    // stay.
                    if (!merged.stored)
                    {
                        merged.stored = true;
                        merged.fileName = mine.fileName;
                        if (merged.status == CacheItem.ItemStatus.NONE)
                        {
                            merged.status = mine.status;
                        }
                    }
                    else if (!mine.fileName.equals(merged.fileName))
                    {
                        // Both keep a file under different names: theirs wins and mine's file is
                        // queued for deletion; equal names leave the single file in place.
                        doomed.add(new String[] {key, getFilePath(mine.fileName)});
                    }
                }
                this.items.put(key, merged);
            }
        }
        // Deletions start after the lock is released; each runs in a FileDeleteTask and reports to
        // deleteListener.
        for (String[] d : doomed)
        {
            deleteFile(d[0], d[1]);
        }
    }

    /**
     * The full path of a file name kept by an item: names are resolved in getDirectory(), absolute
     * paths are returned as they are, and an empty name gives "".
     */
    public String getFilePath(String fileName)
    {
        if (fileName == null || fileName.length() == 0)
        {
            return "";
        }
        File file = new File(fileName);
        return file.isAbsolute() ? fileName : new File(getDirectory(), fileName).getAbsolutePath();
    }

    //region Cache files
    /**
     * Reads a cache file written by write(). A download the writer left running is QUEUED again.
     */
    public static AudioCacheMap read(File file, DeleteCallback deleteListener) throws IOException, JSONException
    {
        // The whole file is read into memory before it is parsed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file))
        {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the file and at least one byte otherwise, so a
            // positive count marks data.
            while ((n = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, n);
            }
        }
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // A file without an "items" object throws JSONException, which the loader and the updater
        // answer with ERROR.
        JSONObject entries = json.getJSONObject("items");
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            JSONObject entry = entries.getJSONObject(key);
            CacheItem item = new CacheItem();
            try
            {
                // An unknown status name reads as NONE instead of failing the whole file.
                item.status = CacheItem.ItemStatus.valueOf(entry.optString("status", "NONE"));
            }
            catch (IllegalArgumentException e)
            {
                item.status = CacheItem.ItemStatus.NONE;
            }
            if (item.status == CacheItem.ItemStatus.DOWNLOADING)
            {
                item.status = CacheItem.ItemStatus.QUEUED;
            }
            item.stored = entry.optBoolean("stored", false);
            // Missing fields take defaults: not kept, an empty file name and progress 0.
            item.fileName = entry.optString("file", "");
            item.progress = entry.optInt("progress", 0);
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Writes the map to a temporary file beside the target and renames it over the target, so a
     * failed write leaves the old file whole.
     */
    public void write(File file) throws IOException
    {
        JSONObject entries = new JSONObject();
        try
        {
            // Only building the JSON holds the lock; the file is written after the lock is
            // released.
            synchronized (this)
            {
                for (Map.Entry<String, CacheItem> e : this.items.entrySet())
                {
                    CacheItem item = e.getValue();
                    JSONObject entry = new JSONObject();
                    entry.put("status", item.status.name());
                    entry.put("stored", item.stored);
                    entry.put("file", item.fileName != null ? item.fileName : "");
                    entry.put("progress", item.progress);
                    entries.put(e.getKey(), entry);
                }
            }
            byte[] data = new JSONObject().put("items", entries).toString().getBytes(StandardCharsets.UTF_8);
            // The temporary file sits in the same folder with ".tmp" added to the name, so
            // renameTo stays within one file system.
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp))
            {
                out.write(data);
            }
            if (!temp.renameTo(file))
            {
                // On failure the temporary file is removed, and the old target, if there is one,
                // is left as it was.
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
        catch (JSONException e)
        {
            // JSON errors surface as IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
    }
    //endregion

    private CacheItem getOrAdd(String key)
    {
        // Null or empty keys, and any call on EMPTY, give null, which every setter treats as a
        // request to ignore.
        if (key == null || key.length() == 0 || this == EMPTY)
        {
            return null;
        }
        CacheItem item = this.items.get(key);
        // A new item comes back unattached; the caller must put it into items for it to stay.
        return item != null ? item : new CacheItem();
    }

    private String toFileName(String path)
    {
        if (path == null || path.length() == 0)
        {
            return "";
        }
        File file = new File(path);
        // Only a file directly inside getDirectory() is shortened; one in a subfolder keeps its
        // full path.
        return getDirectory().equals(file.getParent()) ? file.getName() : path;
    }

    private void deleteFile(final String key, final String path)
    {
        // The deletion runs as a FileDeleteTask with path as its argument, and the callback reads
        // deleteListener only when the result arrives.
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
        {
            @Override
            public void onResult(boolean deleted)
            {
                DeleteCallback listener = AudioCacheMap.this.deleteListener;
                if (listener != null)
                {
                    listener.onDeleteResult(key, path, deleted);
                }
            }
        }).execute(path);
    }
}
