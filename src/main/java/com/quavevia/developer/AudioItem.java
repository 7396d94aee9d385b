/*
 * Carries one track's URI, tags and kind between screens and services. It is parcelled field by
 * field, compared either in full by equals or by source alone through isSame and normalizeUri, and
 * built through Builder, which defaults the kind to ASSET.
 */
package com.quavevia.developer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A bundled file's uri is the asset's name inside the playlist's folder;
 * a remote file's or a live stream's uri is its URL, which is also the audio cache's key.
 */
public class AudioItem implements Parcelable
{
    /**
     * The names are the ones the screen's track type array uses.
     */
    public enum TrackType
    {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every field.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            // A null kind name stays null, and an unknown name throws IllegalArgumentException.
            item.type = (typeName != null) ? TrackType.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    /**
     * Outside this package, items come only from Builder, empty() or CREATOR.
     */
    AudioItem()
    {
    }

    /**
     * The item that stands for "no track": no uri, so it matches no row.
     */
    public static AudioItem empty()
    {
        AudioItem item = new AudioItem();
        item.type = TrackType.ASSET;
        return item;
    }

    /**
     * Trims the uri, lowercases a URL's scheme and drops trailing slashes, so two spellings of one
     * source compare equal (callers also ignore case). Null stays null.
     */
    public static String normalizeUri(String uri)
    {
        if (uri == null)
        {
            return null;
        }
        String result = uri.trim();
        // Only a "://" after at least one character marks a scheme; a bundled name has none and
        // only loses its trailing slashes.
        int schemeEnd = result.indexOf("://");
        if (schemeEnd > 0)
        {
            // Locale.US keeps the lowering independent of the device language, so "FILE" always
            // becomes "file", also under a Turkish locale.
            result = result.substring(0, schemeEnd).toLowerCase(java.util.Locale.US) + result.substring(schemeEnd);
        }
        while (result.endsWith("/") && !result.endsWith("://"))
        {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both name the same track: the same kind and the same normalized uri, whatever
     * their titles and tags. Two nulls are the same; a null and an item are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        if (a == b)
        {
            return true;
        }
        // Items of different kinds never match, even with one uri, and an item without a uri
        // matches only itself.
        if (a == null || b == null || a.uri == null || b.uri == null || a.type != b.type)
        {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * A bundled file, read from the assets under the playlist's folder.
     */
    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file or a live stream: the uri is a URL.
     */
    public boolean isRemote()
    {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    /**
     * Only a remote file can go into the download cache: a bundled file is already here and a
     * stream has no end.
     */
    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE_FILE && uri != null && uri.length() > 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof AudioItem))
        {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // equals compares every field, tags included, while isSame looks only at kind and uri;
        // hashCode below uses the same fields, so equal items hash equally.
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode()
    {
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The kind travels as its name, or null when unset, and CREATOR reads it back with
        // valueOf.
        out.writeString(type != null ? type.name() : null);
    }

    public static class Builder
    {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public TrackType type;

        /**
         * Copies the fields as they are now, so one builder can build several items.
         */
        public AudioItem build()
        {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.type = (type != null) ? type : TrackType.ASSET;
            return item;
        }
    }
}
