/*
 * A plain holder that readTags creates and report spreads over the listener's four onTrackInfo
 * arguments.
 */
package com.quavevia.developer;

/**
 * The tags read from one audio file. Any field may be null when the file has no such tag.
 */
final class TrackInfo
{
    String title;
    String artist;
    String album;
    String year;

    TrackInfo(String title, String artist, String album, String year)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
