/*
 * Thin wrapper over ContentResolver's sync calls that looks up the account again from
 * OUser.current on every call, so a sign-in or sign-out takes effect without a new instance. Every
 * call works only on the first account of the app's type.
 */
package com.sylaria.core.support.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.sylaria.core.support.OUser;

/**
 * Asks the platform to sync an authority for the current account. Without an account every call
 * is a no-op (isSyncing gives false).
 */
public class SyncUtils {
    private Context mContext;

    private SyncUtils(Context context) {
        mContext = context;
    }

    /**
     * Makes a new instance on every call; it holds nothing but the context.
     */
    public static SyncUtils get(Context context) {
        return new SyncUtils(context);
    }

    private Account account() {
        OUser user = OUser.current(mContext);
        return user != null ? user.getAccount() : null;
    }

    /**
     * Requests a manual, expedited sync of the authority.
     */
    public void requestSync(String authority) {
        Account account = account();
        if (account == null)
            return;
        Bundle settings = new Bundle();
        // Manual and expedited together ask the platform to run this sync now, even when automatic
        // sync is off, and ahead of other queued syncs.
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, authority, settings);
    }

    /**
     * True while a sync of the authority runs or waits to run.
     */
    public boolean isSyncing(String authority) {
        Account account = account();
        if (account == null)
            return false;
        // The active check comes first, so a running sync is answered without the pending check.
        if (ContentResolver.isSyncActive(account, authority))
            return true;
        try {
            return ContentResolver.isSyncPending(account, authority);
        } catch (RuntimeException e) {
            // A host without the platform's sync manager (e.g. a test host) knows of no pending sync
            return false;
        }
    }

    /**
     * Turns automatic sync of the authority on or off; the authority stays syncable, so manual
     * requests still run.
     */
    public void setAutoSync(String authority, boolean on) {
        Account account = account();
        if (account == null)
            return;
        // Marks the authority syncable first, since automatic sync has no effect where the
        // platform treats the account and authority as not syncable.
        ContentResolver.setIsSyncable(account, authority, 1);
        ContentResolver.setSyncAutomatically(account, authority, on);
    }
}
