package com.sylaria.addons.sylaria.support.base.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.sylaria.R;

/**
 * Shows fragments in an activity's R.id.fragment_container (rd_activity_layout, asset_detail).
 */
public class RdFragmentUtils {

    private final AppCompatActivity mActivity;

    private RdFragmentUtils(AppCompatActivity activity) {
        mActivity = activity;
    }

    /**
     * @param savedState the activity's saved state (unused, may be null)
     */
    public static RdFragmentUtils get(AppCompatActivity activity, Bundle savedState) {
        return new RdFragmentUtils(activity);
    }

    /**
     * Replaces the container's fragment with this one, extra becoming its arguments.
     */
    public void startFragment(Fragment fragment, Boolean addToBackStack, Bundle extra) {
        fragment.setArguments(extra);
        FragmentManager manager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        String tag = fragment.getClass().getName();
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack != null && addToBackStack)
            transaction.addToBackStack(tag);
        transaction.commit();
    }
}
