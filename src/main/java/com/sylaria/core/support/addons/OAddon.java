/*
 * Wraps a BaseFragment class for the addon list. setDefault marks it so AddonsHelper puts it
 * first, and getDrawerItems asks a fresh instance of the fragment for its drawer entries.
 */
package com.sylaria.core.support.addons;

import android.content.Context;

import com.sylaria.core.support.addons.fragment.BaseFragment;
import com.sylaria.core.support.drawer.ODrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An addon of the app: a BaseFragment class whose drawerMenus fill the drawer. One addon of
 * config.Addons is the default, opened at start.
 */
public class OAddon {

    private Class<? extends BaseFragment> mFragment;
    private boolean mDefault = false;

    public OAddon(Class<? extends BaseFragment> fragment) {
        mFragment = fragment;
    }

    /**
     * Returns this so the flag can be set inline in a field initialiser, e.g. new
     * OAddon(X.class).setDefault().
     */
    public OAddon setDefault() {
        mDefault = true;
        return this;
    }

    public boolean isDefault() {
        return mDefault;
    }

    /**
     * The drawer items of a new instance of the addon's fragment class (none when it gives null).
     */
    public List<ODrawerItem> getDrawerItems(Context context) {
        try {
            // Each call creates a new fragment through its no-argument constructor and never
            // attaches it, so drawerMenus has to work from the passed context alone.
            List<ODrawerItem> items = mFragment.newInstance().drawerMenus(context);
            if (items != null)
                return items;
        } catch (InstantiationException | IllegalAccessException e) {
            // A missing or inaccessible no-argument constructor surfaces as an
            // IllegalStateException that names the class.
            throw new IllegalStateException("Cannot create " + mFragment.getName(), e);
        }
        return new ArrayList<>();
    }
}
