package com.quavevia.developer;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The screen's list of tracks with its cursor (the current index), its shuffle and repeat modes
 * and the state of the player that plays it. Lists are built on the playlist manager's worker
 * thread and read on the main thread: every build ends by passing LOCK, and sync() passes it too,
 * so a reader that calls sync() first sees the whole list.
 */
public class Playlist
{
    /**
     * Why the list moves on: MANUAL is the user's next, TRACK_END the end of the current track.
     */
    public enum MoveReason
    {
        MANUAL,
        TRACK_END
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * AUTOMATIC: built from the screen's track arrays.
     */
    public enum Kind
    {
        AUTOMATIC
    }

    private static final Object LOCK = new Object();
    private static final Random RANDOM = new Random();

    public String title;
    public String playlistId;
    public String source;
    /**
     * Where bundled files live in the assets: an item's asset is folder + "/" + uri.
     */
    public String folder;
    public String category;
    public String tag;
    public String author;
    public String extension;
    public String ownerClass;
    public Kind kind = Kind.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * When the items were built, in milliseconds since the epoch.
     */
    public long updated;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * In SHUFFLE mode the list plays items[shuffleOrder[0]], items[shuffleOrder[1]], ...
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    Playlist()
    {
    }

    /**
     * Rebuilds the list a PlaylistFile has loaded. format 0 is the JSON body that
     * PlaylistFile.write() stores, the only format there is. The context is not needed to read it.
     */
    Playlist(PlaylistFile file, Context context, byte format) throws IOException
    {
        JSONObject json = file.contents;
        if (json == null)
        {
            throw new IOException("No playlist was loaded");
        }
        try
        {
            title = json.optString("title", null);
            playlistId = json.optString("playlistId", null);
            source = json.optString("source", null);
            folder = json.optString("folder", null);
            category = json.optString("category", null);
            tag = json.optString("tag", null);
            author = json.optString("author", null);
            extension = json.optString("extension", null);
            ownerClass = json.optString("ownerClass", null);
            kind = Kind.valueOf(json.optString("kind", Kind.AUTOMATIC.name()));
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            updated = json.optLong("updated", 0L);
            JSONArray itemArray = json.getJSONArray("items");
            items = new ArrayList<>(itemArray.length());
            for (int i = 0; i < itemArray.length(); i++)
            {
                JSONObject itemJson = itemArray.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = itemJson.optString("uri", null);
                builder.title = itemJson.optString("title", null);
                builder.description = itemJson.optString("description", null);
                builder.artist = itemJson.optString("artist", null);
                builder.album = itemJson.optString("album", null);
                builder.year = itemJson.optString("year", null);
                builder.type = AudioItem.TrackType.valueOf(itemJson.getString("type"));
                items.add(builder.build());
            }
            JSONArray orderArray = json.optJSONArray("shuffleOrder");
            if (orderArray != null)
            {
                shuffleOrder = new ArrayList<>(orderArray.length());
                for (int i = 0; i < orderArray.length(); i++)
                {
                    shuffleOrder.add(orderArray.getInt(i));
                }
                if (!isOrderValid())
                {
                    shuffleOrder = null;
                }
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Not a playlist: " + e.getMessage(), e);
        }
        publish(this);
    }

    private static Playlist publish(Playlist playlist)
    {
        synchronized (LOCK)
        {
            return playlist;
        }
    }

    /**
     * Call before reading a list another thread built (see the class comment).
     */
    public static void sync()
    {
        synchronized (LOCK)
        {
            // Entering the lock is the point: it orders this thread after every earlier publish.
        }
    }

    /**
     * True when the screen's track types name anything but a bundled file: such a list is built by
     * the playlist manager, saved, and refreshed on demand instead of being built inline.
     */
    public static boolean isExpandable(Context context)
    {
        String[] types = context.getResources().getStringArray(R.array.Audio448682_track_types);
        for (String type : types)
        {
            if (!AudioItem.TrackType.ASSET.name().equals(type))
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The audio cache's key for an item: its uri.
     */
    public String getItemKey(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An index outside the list clears the cursor.
     */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrent(int index)
    {
        return index != -1 && index == getCurrentIndex();
    }

    /**
     * Same list, not the same object: the same id in the same folder, whatever the items, modes and
     * cursor. A list without an id is only the same as itself.
     */
    public boolean isSame(Playlist other)
    {
        if (other == null)
        {
            return false;
        }
        if (other == this)
        {
            return true;
        }
        return playlistId != null && playlistId.equals(other.playlistId) && ObjectUtils.areEqual(folder, other.folder);
    }

    /**
     * A new random order of all items. The current item goes first, so a shuffled run plays every
     * other item before it comes back.
     */
    public void shuffle()
    {
        int count = size();
        ArrayList<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
        {
            order.add(i);
        }
        synchronized (RANDOM)
        {
            Collections.shuffle(order, RANDOM);
        }
        int current = getCurrentIndex();
        if (current != -1)
        {
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
        shuffleOrder = order;
    }

    /**
     * Moves the cursor to the next item in play order. ONE_TRACK stays on the current item when a
     * track ends; only ALL_TRACKS wraps from the last item to the first. Returns false when there is
     * no next item: the cursor then stays where it was.
     */
    public boolean moveNext(MoveReason reason)
    {
        if (reason == MoveReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1)
        {
            return true;
        }
        return move(1);
    }

    /**
     * Moves the cursor to the previous item in play order; only ALL_TRACKS wraps from the first item
     * to the last. Returns false when there is no previous item, leaving the cursor as it was.
     */
    public boolean movePrevious()
    {
        return move(-1);
    }

    /**
     * Moves the cursor one step (1 or -1) in play order, which in SHUFFLE mode is shuffleOrder: a
     * list without a usable order gets a new one first. Past either end, only ALL_TRACKS wraps.
     */
    private boolean move(int step)
    {
        int count = size();
        if (count == 0)
        {
            currentIndex = -1;
            return false;
        }
        boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
        if (shuffled && !isOrderValid())
        {
            shuffle();
        }
        int current = getCurrentIndex();
        int position = (current == -1) ? -1 : (shuffled ? shuffleOrder.indexOf(current) : current);
        position += step;
        if (position < 0 || position >= count)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            position = (step > 0) ? 0 : count - 1;
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return true;
    }

    /**
     * A usable order holds every index of the items exactly once.
     */
    private boolean isOrderValid()
    {
        int count = size();
        if (shuffleOrder == null || shuffleOrder.size() != count)
        {
            return false;
        }
        boolean[] seen = new boolean[count];
        for (Integer index : shuffleOrder)
        {
            if (index == null || index < 0 || index >= count || seen[index])
            {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /**
     * The fields the screen sets for a list of its track arrays. path is the list's folder in the
     * assets, and its last part is the list's id; timestamp becomes updated. The title is the
     * screen's.
     */
    public static class Builder
    {
        public enum State
        {
            STARTED,
            CANCELLED,
            COMPLETE
        }

        public String path;
        public Kind kind;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClass;
        public volatile State state;
        public ArrayList<AudioItem> items;
        public long timestamp;
        private final String title;

        public Builder(Context context)
        {
            CharSequence label = null;
            if (context instanceof Activity)
            {
                label = ((Activity) context).getTitle();
            }
            if (label == null && context != null)
            {
                label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            }
            title = (label != null) ? label.toString() : null;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.title = title;
            playlist.folder = path;
            playlist.playlistId = (path != null && path.length() > 0) ? path.substring(path.lastIndexOf('/') + 1) : ownerClass;
            playlist.ownerClass = ownerClass;
            playlist.kind = (kind != null) ? kind : Kind.AUTOMATIC;
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.updated = timestamp;
            playlist.items = (items != null) ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            return publish(playlist);
        }
    }

    /**
     * Builds the items of an existing list (its id and title) from the screen's track arrays, on
     * the playlist manager's worker thread. cancel() may come from any thread; the items built so
     * far are then dropped.
     */
    public static class PlaylistExpander
    {
        public enum State
        {
            QUEUED,
            ACTIVE,
            COMPLETE,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.QUEUED;
        public final String id;
        public final String title;
        public String folder;
        public String tag;
        public String author;
        public String extension;
        private ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public synchronized void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        private synchronized boolean moveTo(State next)
        {
            if (state == State.CANCELLED || state == State.FAILED)
            {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * One item per index of the four arrays, which must be as long as each other; each type
         * must be an AudioItem.TrackType name. Anything else fails the expansion.
         */
        public PlaylistExpander addEntries(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (!moveTo(State.ACTIVE))
            {
                return this;
            }
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length || files.length != types.length)
            {
                moveTo(State.FAILED);
                return this;
            }
            for (int i = 0; i < files.length; i++)
            {
                if (isCancelled())
                {
                    return this;
                }
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                try
                {
                    builder.type = AudioItem.TrackType.valueOf(types[i]);
                }
                catch (IllegalArgumentException unknownType)
                {
                    moveTo(State.FAILED);
                    return this;
                }
                items.add(builder.build());
            }
            return this;
        }

        /**
         * The expanded list, stamped now; null when it was cancelled or failed.
         */
        public Playlist build()
        {
            if (!moveTo(State.COMPLETE))
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.tag = tag;
            playlist.author = author;
            playlist.extension = extension;
            playlist.kind = Kind.AUTOMATIC;
            playlist.items = new ArrayList<>(items);
            playlist.updated = System.currentTimeMillis();
            return publish(playlist);
        }
    }

    /**
     * A list saved in an app-private file as JSON text: {"savedAt": ms, "playlist": {...}}.
     * savedAt is when the file was written, which the manager compares with a maximum age.
     */
    public static class PlaylistFile
    {
        public enum State
        {
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        public volatile State state;
        public long savedAt;
        JSONObject contents;

        public PlaylistFile()
        {
        }

        /**
         * Takes the list as it is now, stamped now.
         */
        public PlaylistFile(Playlist playlist)
        {
            savedAt = System.currentTimeMillis();
            contents = toJson(playlist);
        }

        /**
         * True when the work ended early: the file was cancelled while loading or saving.
         */
        public boolean isDone()
        {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file "name" from the app's private files. FileNotFoundException when there is
         * none; an IOException when it is not a playlist file. A cancel while reading stops early
         * and leaves the state CANCELLED.
         */
        public void load(Context context, String name) throws IOException
        {
            state = State.LOADING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    if (state == State.CANCELLED)
                    {
                        return;
                    }
                    text.write(buffer, 0, count);
                }
                JSONObject root = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
                long time = root.getLong("savedAt");
                JSONObject body = root.getJSONObject("playlist");
                savedAt = time;
                contents = body;
            }
            catch (JSONException e)
            {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            }
            catch (IOException e)
            {
                state = State.FAILED;
                throw e;
            }
            synchronized (this)
            {
                if (state == State.LOADING)
                {
                    state = State.LOADED;
                }
            }
        }

        public void write(DataOutputStream out) throws IOException
        {
            if (contents == null)
            {
                throw new IOException("No playlist to write");
            }
            try
            {
                JSONObject root = new JSONObject();
                root.put("savedAt", savedAt);
                root.put("playlist", contents);
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist)
        {
            try
            {
                JSONObject json = new JSONObject();
                // put() leaves out null values, which read back as null.
                json.put("title", playlist.title);
                json.put("playlistId", playlist.playlistId);
                json.put("source", playlist.source);
                json.put("folder", playlist.folder);
                json.put("category", playlist.category);
                json.put("tag", playlist.tag);
                json.put("author", playlist.author);
                json.put("extension", playlist.extension);
                json.put("ownerClass", playlist.ownerClass);
                json.put("kind", playlist.kind != null ? playlist.kind.name() : null);
                json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
                json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
                json.put("updated", playlist.updated);
                JSONArray itemArray = new JSONArray();
                for (int i = 0; i < playlist.size(); i++)
                {
                    AudioItem item = playlist.items.get(i);
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("type", (item.type != null ? item.type : AudioItem.TrackType.ASSET).name());
                    itemArray.put(itemJson);
                }
                json.put("items", itemArray);
                if (playlist.shuffleOrder != null)
                {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                return json;
            }
            catch (JSONException e)
            {
                // Only non-finite numbers make put() fail, and a playlist has none.
                throw new IllegalStateException(e);
            }
        }
    }
}
