/*
 * Turns the home-as-up arrow and the home button on or off together on an AppCompat activity's
 * support action bar. When the activity has no action bar, it does nothing.
 */
package com.sylaria.core.utils;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Sets up the activity's support action bar.
 */
public final class OActionBarUtils {

    private OActionBarUtils() {
    }

    /**
     * Shows the action bar with or without the home-as-up arrow.
     */
    public static void setActionBar(AppCompatActivity activity, boolean homeAsUp) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
            actionBar.setHomeButtonEnabled(homeAsUp);
        }
    }
}
