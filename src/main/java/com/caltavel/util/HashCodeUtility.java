package com.caltavel.util;

import java.util.Arrays;

/**
 * Folds field values into a running hash code; a null value counts as 0.
 */
public class HashCodeUtility
{
    private static final int PRIME = 37;

    public static int hashCode(int seed, int value)
    {
        return seed * PRIME + value;
    }

    public static int hashCode(int seed, Object value)
    {
        return hashCode(seed, value == null ? 0 : value.hashCode());
    }

    public static int hashCode(int seed, Object[] values)
    {
        return hashCode(seed, Arrays.hashCode(values));
    }
}
