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
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sylaria.OdooActivity;
import com.sylaria.R;
import com.sylaria.addons.sylaria.support.controls.fab.ReverseDirectionScrollListener;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.service.OSyncAdapter;
import com.sylaria.core.support.OUser;
import com.sylaria.core.support.drawer.ODrawerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import odoo.controls.fab.FloatingActionButton;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Base of the screens that OdooActivity shows: its model (database / db()), its drawer entries,
 * and helpers for the floating buttons, the swipe refresh, the search box and the sync status.
 */
public abstract class BaseFragment extends Fragment {

    private OModel mDb;
    private SwipeRefreshLayout mSwipeRefresh;
    private final Map<String, BroadcastReceiver> mSyncObservers = new HashMap<>();

    /**
     * The drawer entries this screen adds to OdooActivity's drawer (may be null).
     */
    public abstract List<ODrawerItem> drawerMenus(Context context);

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
                mDb = database().getConstructor(Context.class, OUser.class)
                        .newInstance(getActivity(), null);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + database().getName(), e);
            }
        }
        return mDb;
    }

    public OdooActivity parent() {
        return (OdooActivity) getActivity();
    }

    public String _s(int stringRes) {
        return getResources().getString(stringRes);
    }

    /**
     * Whether the device has a connected network.
     */
    public boolean inNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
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
                if (!modelName.equals(intent.getStringExtra("model")) || !isAdded())
                    return;
                boolean refreshing = intent.getBooleanExtra("refreshing", false);
                if (!refreshing)
                    hideRefreshingProgress();
                listener.onStatusChange(refreshing);
            }
        };
        removeSyncObserver(key);
        mSyncObservers.put(key, receiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter(OSyncAdapter.ACTION_SYNC_STATUS));
    }

    private void removeSyncObserver(String key) {
        BroadcastReceiver old = mSyncObservers.remove(key);
        if (old != null && getActivity() != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(old);
    }

    @Override
    public void onDestroyView() {
        for (String key : mSyncObservers.keySet().toArray(new String[0]))
            removeSyncObserver(key);
        super.onDestroyView();
    }

    /**
     * Shows the floating button with this id and gives it the click listener.
     */
    public void setHasFloatingButton(View root, int fabId, View.OnClickListener listener) {
        FloatingActionButton fab = (FloatingActionButton) root.findViewById(fabId);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(listener);
    }

    /**
     * A floating "back to top" button: with Direction.Reverse it is hidden until the list
     * scrolls, then ReverseDirectionScrollListener shows and hides it; with Normal it stays shown.
     */
    public void setHasFloatingButtonUp(View root, int fabId, StickyListHeadersListView list,
                                       View.OnClickListener listener,
                                       FloatingActionButton.Direction direction) {
        FloatingActionButton fab = (FloatingActionButton) root.findViewById(fabId);
        fab.setOnClickListener(listener);
        if (direction == FloatingActionButton.Direction.Reverse) {
            fab.hide(true);
            list.setOnScrollListener(new ReverseDirectionScrollListener(fab));
        } else {
            fab.hide(false);
        }
    }

    /**
     * Makes the SwipeRefreshLayout with this id call the listener; it becomes the layout that
     * setSwipeRefreshing and hideRefreshingProgress act on.
     */
    public void setHasSwipeRefreshView(View root, int swipeLayoutId,
                                       SwipeRefreshLayout.OnRefreshListener listener) {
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

    /**
     * Connects the SearchView of the menu item to the listener: each text change is passed on
     * (an empty box as null) and closing the box calls onSearchViewClose.
     */
    public void setHasSearchView(final IOnSearchViewChangeListener listener, Menu menu,
                                 int searchItemId) {
        MenuItem item = menu.findItem(searchItemId);
        if (item == null || !(item.getActionView() instanceof SearchView))
            return;
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.onSearchViewTextChange(
                        newText == null || newText.length() == 0 ? null : newText);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                listener.onSearchViewClose();
                return false;
            }
        });
    }
}
