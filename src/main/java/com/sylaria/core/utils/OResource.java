/*
 * Reads a string resource through the context's resources, so the text follows that context's
 * locale.
 */
package com.sylaria.core.utils;

import android.content.Context;

/**
 * Resource look-ups.
 */
public final class OResource {

    private OResource() {
    }

    public static String string(Context context, int stringRes) {
        return context.getResources().getString(stringRes);
    }
}
