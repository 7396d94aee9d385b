package com.quavevia.developer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The stored "player_type", or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("player_type", PlayerType.STREAM.name()));
    }
}
