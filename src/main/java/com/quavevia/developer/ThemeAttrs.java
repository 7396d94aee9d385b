/*
 * Wraps theme attribute lookups: getThemeResId turns an attribute into a theme, getAttributes
 * opens that theme's two text colours, and one of the getters then reads a colour from the array
 * and recycles it, so each array serves one getter only.
 */
package com.quavevia.developer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeAttrs
{
    /**
     * Index 0 is read by getTextColor and index 1 by getSecondaryTextColor, so this order must
     * match them.
     */
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeAttrs()
    {
    }

    /**
     * The theme an attribute such as R.attr.toolbar_theme points at, or 0 when it points at none.
     */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows resource references, so an attribute that points at another
        // reference still ends at the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary and secondary text colours of a theme. The getters below read and recycle it.
     */
    public static TypedArray getAttributes(Context context, int themeResId)
    {
        return context.obtainStyledAttributes(themeResId, TEXT_COLORS);
    }

    public static int getTextColor(TypedArray attributes)
    {
        int color = attributes.getColor(0, Color.BLACK);
        // The array is recycled before returning, so the caller must not read it again or hand it
        // to the other getter.
        attributes.recycle();
        return color;
    }

    public static int getSecondaryTextColor(TypedArray attributes, int fallback)
    {
        int color = attributes.getColor(1, fallback);
        attributes.recycle();
        return color;
    }

    /**
     * The colour a colour attribute resolves to, or 0 when the theme sets none.
     */
    public static int getColor(Context context, int attr)
    {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{attr});
        int color = attributes.getColor(0, 0);
        attributes.recycle();
        return color;
    }
}
