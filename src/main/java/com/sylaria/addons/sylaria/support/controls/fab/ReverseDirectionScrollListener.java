/*
 * Shows the floating action button on every scroll event, then compares the list's first visible
 * item index and its top offset with the values kept from the previous call to decide whether to
 * hide it. Scrolling toward the start of the list passes true to hide, and scrolling toward the
 * end passes false. The first call only records the position.
 */
package com.sylaria.addons.sylaria.support.controls.fab;

import android.view.View;
import android.widget.AbsListView;

import odoo.controls.fab.FloatingActionButton;

/**
 * An {@link AbsListView.OnScrollListener} implementation that modifies the visibility of a
 * given {@link FloatingActionButton} when a {@link android.widget.ListView} scrolls in
 * reverse direction.
 *
 */

public class ReverseDirectionScrollListener implements AbsListView.OnScrollListener {
    public final static String TAG = ReverseDirectionScrollListener.class.getSimpleName();

    /**
     * Index and top offset from the previous onScroll call. mUpdated stays false until the first
     * call, so that call only stores them.
     */
    private int mPrevPosition,mPrevTop;
    private boolean mUpdated;
    private static final int DIRECTION_CHANGE_THRESHOLD = 1;

    private final FloatingActionButton mFloatingActionButton;

    public ReverseDirectionScrollListener(FloatingActionButton fab) {
        mFloatingActionButton = fab;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItemIndex, int visibleItemCount, int totalItemCount) {
        mFloatingActionButton.setVisibility(View.VISIBLE);

        View topChild = view.getChildAt(0);
        // With no children, such as an empty list, the offset counts as 0.
        int firstViewTop = (topChild == null) ? 0 : topChild.getTop();

        boolean hide, changed;

        if (mPrevPosition == firstVisibleItemIndex) {
            int topChange = mPrevTop - firstViewTop;
            // Example: same first item, top moves from -20 to -10, so topChange is -10, hide is
            // true, and changed is true since 10 >= 1.
            hide = firstViewTop > mPrevTop;
            changed = Math.abs(topChange) >= DIRECTION_CHANGE_THRESHOLD;
        } else {
            // Once the first visible item differs, a smaller index means the list moved toward its
            // start, which hides the button.
            hide = firstVisibleItemIndex < mPrevPosition;
            changed = true;
        }

        if (changed && mUpdated) {
            mFloatingActionButton.hide(hide);
        }

        mPrevPosition = firstVisibleItemIndex;
        mPrevTop = firstViewTop;
        mUpdated = true;
    }
}
