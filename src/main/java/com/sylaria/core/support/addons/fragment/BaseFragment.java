/*
 * Adds helpers for screens inside OdooActivity on top of ModelFragment: subclasses declare their
 * drawer entries and wire a back-to-top floating button and an action-bar SearchView to their own
 * listeners. Both helpers look views up by id, so they can only be called once the layout or the
 * options menu exists.
 */
package com.sylaria.core.support.addons.fragment;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sylaria.OdooActivity;
import com.sylaria.addons.sylaria.support.controls.fab.ReverseDirectionScrollListener;
import com.sylaria.core.support.drawer.ODrawerItem;

import java.util.List;

import odoo.controls.fab.FloatingActionButton;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Base of the screens that OdooActivity shows: a ModelFragment with its drawer entries, the
 * "back to top" button and the search box.
 */
public abstract class BaseFragment extends ModelFragment {

    /**
     * The drawer entries this screen adds to OdooActivity's drawer (may be null).
     */
    public abstract List<ODrawerItem> drawerMenus(Context context);

    /**
     * The cast assumes the host is an OdooActivity: any other host throws ClassCastException, and
     * before attachment the result is null.
     */
    public OdooActivity parent() {
        return (OdooActivity) getActivity();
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
     * Connects the SearchView of the menu item to the listener: each text change is passed on
     * (an empty box as null) and closing the box calls onSearchViewClose.
     */
    public void setHasSearchView(final IOnSearchViewChangeListener listener, Menu menu,
                                 int searchItemId) {
        MenuItem item = menu.findItem(searchItemId);
        // Returns quietly when the id is absent or its action view is not a support SearchView, so
        // a menu without a search box is not an error.
        if (item == null || !(item.getActionView() instanceof SearchView))
            return;
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false on submit leaves the SearchView's default handling in place;
                // only text changes drive filtering.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text becomes null so the listener can treat a cleared box as no filter;
                // the listener's return value tells SearchView whether the change was handled.
                return listener.onSearchViewTextChange(
                        newText == null || newText.length() == 0 ? null : newText);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets SearchView's own close handling run after the listener has
                // been told.
                listener.onSearchViewClose();
                return false;
            }
        });
    }
}
