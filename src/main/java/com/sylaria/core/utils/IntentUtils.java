/*
 * Wraps activity launches. Each overload builds an explicit Intent for the given class and copies
 * in the extras only when the bundle is non-null. The Context overload starts the activity
 * plainly, and the Activity overload starts it for a result, so that the request code comes back
 * to that activity.
 */
package com.sylaria.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the app's activities with optional extras.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Starts the activity class with the extras (which may be null).
     */
    public static void startActivity(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null)
            intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Starts the activity class for a result delivered to the activity's onActivityResult.
     */
    public static void startActivity(Activity activity, Class<?> cls, Bundle extras, int requestCode) {
        Intent intent = new Intent(activity, cls);
        if (extras != null)
            intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
    }
}
