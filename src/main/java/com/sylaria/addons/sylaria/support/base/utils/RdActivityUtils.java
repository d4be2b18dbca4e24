package com.sylaria.addons.sylaria.support.base.utils;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Action bar set-up for activities with their own Toolbar.
 */
public final class RdActivityUtils {

    private RdActivityUtils() {
    }

    /**
     * Makes the Toolbar with this id the activity's action bar and returns it.
     */
    public static ActionBar setActionbar(AppCompatActivity activity, int toolbarId,
                                         boolean homeAsUp) {
        Toolbar toolbar = (Toolbar) activity.findViewById(toolbarId);
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        return actionBar;
    }
}
