/*
 * Lets an owner chain model syncs: after a successful sync it picks the adapter whose model syncs
 * next, or null to stop.
 */
package com.sylaria.core.service;

import android.content.SyncResult;

import com.sylaria.core.support.OUser;

/**
 * Told when an adapter's sync has finished; returns the adapter whose model is synced next (or
 * null). The next model is synced by the service that owns its authority.
 */
public interface ISyncFinishListener {
    OSyncAdapter performNextSync(OUser user, SyncResult result);
}
