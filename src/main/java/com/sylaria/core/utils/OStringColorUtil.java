/*
 * Maps text to one of twelve fixed ARGB colours through its hash; null or empty text gets gray.
 */
package com.sylaria.core.utils;

import android.content.Context;
import android.graphics.Color;

/**
 * Gives every text a stable colour from a fixed palette, so the same name always gets the same
 * colour.
 */
public final class OStringColorUtil {

    private static final int[] PALETTE = {
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5,
            0xFF039BE5, 0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFF4511E, 0xFF6D4C41
    };

    private OStringColorUtil() {
    }

    public static int getStringColor(Context context, String text) {
        if (text == null || text.length() == 0)
            return Color.GRAY;
        // The mask clears the sign bit, so a negative hashCode still gives an index from 0 to 11.
        // For example, "a" has hash 97, and 97 % 12 = 1 picks the second entry. String.hashCode is
        // fixed by the Java spec, so the mapping is the same on every run.
        return PALETTE[(text.hashCode() & 0x7fffffff) % PALETTE.length];
    }
}
