/*
 * Static first-launch hook that takes the context and user and performs no work.
 */
package com.sylaria.config;

import android.content.Context;

import com.sylaria.core.support.OUser;

public class FirstLaunchConfig {

    public static void onFirstLaunch(Context context, OUser user) {
    }
}
