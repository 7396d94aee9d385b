package com.quavevia.developer;

/**
 * Null-safe equality.
 */
public final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    public static boolean areEqual(Object a, Object b)
    {
        return (a == b) || (a != null && a.equals(b));
    }
}
