/*
 * Single callback that ModelFragment.setHasSyncStatusObserver invokes from its local broadcast
 * receiver.
 */
package com.sylaria.core.support.addons.fragment;

/**
 * Told when a sync of the observed model starts (true) or ends (false).
 */
public interface ISyncStatusObserverListener {
    void onStatusChange(Boolean refreshing);
}
