/*
 * Callback pair that BaseFragment.setHasSearchView wires to a SearchView's text-change and close
 * events.
 */
package com.sylaria.core.support.addons.fragment;

/**
 * Receives the text of the action bar search box (BaseFragment.setHasSearchView).
 */
public interface IOnSearchViewChangeListener {

    /**
     * The new search text, or null when the box was emptied.
     */
    boolean onSearchViewTextChange(String newFilter);

    /**
     * Called when the box closes, before SearchView's own close handling.
     */
    void onSearchViewClose();
}
