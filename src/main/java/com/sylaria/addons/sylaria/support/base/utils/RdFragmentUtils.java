package com.sylaria.addons.sylaria.support.base.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.sylaria.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Shows fragments in an activity's R.id.fragment_container (rd_activity_layout, asset_detail).
 */
public class RdFragmentUtils {

    /** BackStackRecord.OP_REPLACE of the support library. */
    private static final int OP_REPLACE = 2;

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
        try {
            transaction.replace(R.id.fragment_container, fragment, tag);
        } catch (IllegalStateException notStatic) {
            replaceInnerFragment(transaction, manager, fragment, tag);
        }
        if (addToBackStack != null && addToBackStack)
            transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * The support library refuses fragments that are not public static classes, because it could
     * not re-create them from saved state; AssetDetails and Attributes show such inner fragments.
     * This queues the same replace operation without that check.
     */
    private static void replaceInnerFragment(FragmentTransaction transaction,
                                             FragmentManager manager, Fragment fragment,
                                             String tag) {
        try {
            setField(fragment, "mFragmentManager", manager);
            setField(fragment, "mTag", tag);
            setField(fragment, "mContainerId", R.id.fragment_container);
            setField(fragment, "mFragmentId", R.id.fragment_container);
            Class<?> opClass = Class.forName("android.support.v4.app.BackStackRecord$Op");
            Constructor<?> op = opClass.getDeclaredConstructor(int.class, Fragment.class);
            op.setAccessible(true);
            Method addOp = transaction.getClass().getDeclaredMethod("addOp", opClass);
            addOp.setAccessible(true);
            addOp.invoke(transaction, op.newInstance(OP_REPLACE, fragment));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot show " + fragment.getClass().getName(), e);
        }
    }

    private static void setField(Fragment fragment, String name, Object value)
            throws ReflectiveOperationException {
        Field field = Fragment.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(fragment, value);
    }
}
