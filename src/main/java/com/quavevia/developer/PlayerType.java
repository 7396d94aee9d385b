package com.quavevia.developer;

/**
 * How the player gets its audio: STREAM plays each track from its source.
 */
public enum PlayerType
{
    STREAM
}
