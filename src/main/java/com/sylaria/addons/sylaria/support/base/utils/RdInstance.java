/*
 * Holds a class and builds a fresh instance of it on each get() call through its no-argument
 * constructor.
 */
package com.sylaria.addons.sylaria.support.base.utils;

import android.util.Log;

/**
 * Creates new instances of the given class
 */
public class RdInstance
{
    private Class<?> type;

    private final String TAG = RdInstance.class.getSimpleName();

    public RdInstance(Class<?> type)
    {
        this.type=type;
    }

    public Object get()
    {
        Object object = null;
        try
        {
            object = type.newInstance();
        }
        catch (Exception ex)
        {
            // Any reflection failure is only logged, so get() returns null instead of throwing.
            Log.i(TAG, ex.getMessage());
        }

        return object;
    }
}
