/*
 * Holds the figures and song title parsed from one status page: ShoutcastInfoTask builds one per
 * successful fetch, and a single all-zero instance stands for no information.
 */
package com.quavevia.developer;

/**
 * A stream server's status as its "7.html" page reports it. A non-zero status means the stream
 * is online. empty() is one shared instance that the screen tells apart by reference.
 */
final class ShoutcastInfo
{
    /**
     * A status of 0 makes the shared instance read as offline, and its title is empty rather than
     * null.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private final String songTitle;

    /**
     * The arguments come in the order of the status line.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is replaced here, which is what lets getSongTitle promise never to return
        // null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    String getSongTitle()
    {
        return songTitle;
    }
}
