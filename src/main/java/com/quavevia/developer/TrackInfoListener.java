/*
 * A one-method interface, so a lambda can implement it.
 */
package com.quavevia.developer;

/**
 * Receives the tags of one track as a whole; null when nothing could be read.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
