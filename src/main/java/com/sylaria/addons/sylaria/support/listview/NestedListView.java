package com.sylaria.addons.sylaria.support.listview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * A ListView that takes the full height of its rows, for use inside a scroll view (it does not
 * scroll by itself). A SwipeRefreshLayout parent, which would measure itself to its minimum
 * height inside a scroll view, is given the list's height as that minimum.
 */
public class NestedListView extends ListView {

    public NestedListView(Context context) {
        super(context);
    }

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fullHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, fullHeight);
        final int height = getMeasuredHeight();
        ViewParent parent = getParent();
        if (parent instanceof SwipeRefreshLayout
                && ((View) parent).getMinimumHeight() != height) {
            final View swipe = (View) parent;
            post(new Runnable() {
                @Override
                public void run() {
                    swipe.setMinimumHeight(height);
                    swipe.requestLayout();
                }
            });
        }
    }
}
