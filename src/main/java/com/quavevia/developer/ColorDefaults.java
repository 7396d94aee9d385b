/*
 * Static helpers that read the theme's primary colour attribute and the application label from
 * whichever context is passed.
 */
package com.quavevia.developer;

import android.content.Context;

/**
 * The app's default colour and label.
 */
public final class ColorDefaults
{
    /**
     * Private so the class stays a holder of static methods.
     */
    private ColorDefaults()
    {
    }

    /**
     * The theme's primary colour.
     */
    public static int resolve(Context context)
    {
        return ThemeAttrs.getColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's label, as the launcher shows it; color is the caller's default colour.
     */
    public static String getLabel(Context context, int color)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
