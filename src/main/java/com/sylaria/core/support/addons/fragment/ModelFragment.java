/*
 * Base fragment that holds a lazily built model and the UI around sync: a swipe-refresh layout, a
 * floating button and local broadcast receivers, kept by key, that follow a model's sync status.
 * Receivers added by setHasSyncStatusObserver stay registered until onDestroyView removes them. A
 * finished sync both hides the refresh spinner and notifies the listener.
 */
package com.sylaria.core.support.addons.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.sylaria.R;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.support.OUser;

import java.util.HashMap;
import java.util.Map;

import odoo.controls.fab.FloatingActionButton;

/**
 * What the app's screens share, in OdooActivity (BaseFragment) or in the app's own activities
 * (RdBaseFragment): their model (database / db()) and helpers for the floating button, the swipe
 * refresh and the sync status.
 */
public abstract class ModelFragment extends Fragment {
    /**
     * Built on the first db() call and reused for the rest of the fragment's life.
     */
    private OModel mDb;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Maps each key to its registered receiver; there is at most one per key, so registering a key
     * again replaces the earlier receiver.
     */
    private final Map<String, BroadcastReceiver> mSyncObservers = new HashMap<>();

    /**
     * The model class of this screen.
     */
    public abstract Class<? extends OModel> database();

    /**
     * The model of this screen, built once from database() for the current user.
     */
    public OModel db() {
        if (mDb == null) {
            try {
                // The model class needs a public (Context, OUser) constructor; it is called with
                // the hosting activity and null as the user.
                mDb = database().getConstructor(Context.class, OUser.class)
                        .newInstance(getActivity(), null);
            } catch (Exception e) {
                // Any reflection failure, including a missing constructor or one that throws,
                // becomes an IllegalStateException naming the model class.
                throw new IllegalStateException("Cannot create " + database().getName(), e);
            }
        }
        return mDb;
    }

    public String _s(int stringRes) {
        return getResources().getString(stringRes);
    }

    /**
     * Whether the device has a connected network.
     */
    public boolean inNetwork() {
        // Needs the fragment to be attached, because the system service comes from getActivity().
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, and that counts as
        // offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Calls the listener when a sync of the model starts or ends (OSyncAdapter's status
     * broadcast). When it ends, the refresh progress is hidden. One observer per key, removed with
     * the view.
     */
    public void setHasSyncStatusObserver(String key, final ISyncStatusObserverListener listener,
                                         OModel model) {
        final String modelName = model.getModelName();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every receiver hears every sync status broadcast and keeps only those for its
                // own model name. It also drops them once the fragment is no longer added, so the
                // listener never runs on a detached fragment.
                if (!modelName.equals(intent.getStringExtra(OSyncAdapter.KEY_MODEL)) || !isAdded())
                    return;
                boolean refreshing = intent.getBooleanExtra(OSyncAdapter.KEY_REFRESHING, false);
                // Only the end of a sync hides the spinner; showing it at the start is left to the
                // listener.
                if (!refreshing)
                    hideRefreshingProgress();
                listener.onStatusChange(refreshing);
            }
        };
        // Unregisters any earlier receiver under the same key first, so calling this again, e.g.
        // after the view is recreated, never leaves two receivers for that key.
        removeSyncObserver(key);
        mSyncObservers.put(key, receiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter(OSyncAdapter.ACTION_SYNC_STATUS));
    }

    private void removeSyncObserver(String key) {
        BroadcastReceiver old = mSyncObservers.remove(key);
        // Without an activity the old receiver is only taken out of the map, not unregistered.
        if (old != null && getActivity() != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(old);
    }

    @Override
    public void onDestroyView() {
        // Copies the keys first because removeSyncObserver removes entries from the map being
        // walked, which would otherwise throw ConcurrentModificationException.
        for (String key : mSyncObservers.keySet().toArray(new String[0]))
            removeSyncObserver(key);
        super.onDestroyView();
    }

    /**
     * Shows the floating button with this id and gives it the click listener.
     */
    public void setHasFloatingButton(View root, int fabId, View.OnClickListener listener) {
        FloatingActionButton fab = (FloatingActionButton) root.findViewById(fabId);
        // Sets VISIBLE explicitly, whatever visibility the layout gave the button.
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(listener);
    }

    /**
     * Makes the SwipeRefreshLayout with this id call the listener; it becomes the layout that
     * setSwipeRefreshing and hideRefreshingProgress act on.
     */
    public void setHasSwipeRefreshView(View root, int swipeLayoutId,
                                       SwipeRefreshLayout.OnRefreshListener listener) {
        // The latest call wins: setSwipeRefreshing and hideRefreshingProgress act on the layout
        // from the most recent call and do nothing before the first one.
        mSwipeRefresh = (SwipeRefreshLayout) root.findViewById(swipeLayoutId);
        mSwipeRefresh.setColorSchemeResources(R.color.primary);
        mSwipeRefresh.setOnRefreshListener(listener);
    }

    public void setSwipeRefreshing(boolean refreshing) {
        if (mSwipeRefresh != null)
            mSwipeRefresh.setRefreshing(refreshing);
    }

    public void hideRefreshingProgress() {
        setSwipeRefreshing(false);
    }
}
