/*
 * Fluent holder for one drawer entry: each setter returns this so an item can be built in one
 * chained expression, and the getters give the values back. No value is checked, so anything left
 * unset stays null or 0.
 */
package com.sylaria.core.support.drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One entry of OdooActivity's drawer: a title and icon, and the fragment it opens with its
 * extra as arguments.
 */
public class ODrawerItem {

    private String mTitle;
    private int mIcon;
    /**
     * Stays 0 until setCounter is called.
     */
    private int mCounter;
    private Bundle mExtra;
    private Fragment mInstance;

    /**
     * The drawer tells its entries apart by position, so the key is not kept.
     */
    public ODrawerItem(String key) {
    }

    public ODrawerItem setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public ODrawerItem setIcon(int drawableRes) {
        mIcon = drawableRes;
        return this;
    }

    public int getIcon() {
        return mIcon;
    }

    public ODrawerItem setCounter(int counter) {
        mCounter = counter;
        return this;
    }

    public int getCounter() {
        return mCounter;
    }

    /**
     * The arguments of the opened fragment; null opens it without arguments.
     */
    public ODrawerItem setExtra(Bundle extra) {
        mExtra = extra;
        return this;
    }

    public Bundle getExtra() {
        return mExtra;
    }

    /**
     * Holds one fragment object, and getInstance returns that same object on every call instead of
     * creating a new one.
     */
    public ODrawerItem setInstance(Fragment fragment) {
        mInstance = fragment;
        return this;
    }

    public Fragment getInstance() {
        return mInstance;
    }
}
