/*
 * Sync service base that builds its one adapter in onCreate through the subclass's getSyncAdapter
 * and hands the platform that adapter's binder from onBind. The adapter calls back into
 * performDataSync at the start of each sync, so the per-sync settings live there and not in the
 * adapter's constructor.
 */
package com.sylaria.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.sylaria.core.support.OUser;

/**
 * Base of the sync services: each one builds the OSyncAdapter of its model and configures it
 * (domain, limit, finish listener) in performDataSync before every sync.
 */
public abstract class OSyncService extends Service {
    private static final Object sLock = new Object();
    private OSyncAdapter mAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock is static, so adapter creation is serialised across all instances of every
        // subclass in the process.
        synchronized (sLock) {
            if (mAdapter == null) {
                mAdapter = getSyncAdapter(this, getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having run first, which the service lifecycle ensures; mAdapter is
        // null here only if getSyncAdapter returned null.
        return mAdapter.getSyncAdapterBinder();
    }

    /**
     * The adapter built in onCreate (the host, or a test acting as it, runs its onPerformSync).
     */
    public OSyncAdapter getAdapter() {
        return mAdapter;
    }

    public abstract OSyncAdapter getSyncAdapter(OSyncService service, Context context);

    /**
     * Called by the adapter at the start of each sync to set its domain, limit and listener.
     */
    public abstract void performDataSync(OSyncAdapter adapter, Bundle extras, OUser user);
}
