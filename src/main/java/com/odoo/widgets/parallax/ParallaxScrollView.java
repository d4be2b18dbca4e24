package com.odoo.widgets.parallax;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView whose first content view (the header) scrolls at half speed, while the action bar
 * fades into the overlay colour as the header leaves the screen.
 */
public class ParallaxScrollView extends ScrollView {

    private ActionBar mActionBar;
    private int mOverlayColor = Color.TRANSPARENT;
    private boolean mOverlayShown = false;

    public ParallaxScrollView(Context context) {
        super(context);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActionBar(ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setParallaxOverLayColor(int color) {
        mOverlayColor = color;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View header = getHeader();
        if (header == null)
            return;
        header.setTranslationY(t / 2f);
        if (mActionBar != null && (t > 0 || mOverlayShown)) {
            // The overlay is applied once the user has scrolled, so a background set by the
            // screen stays until then.
            float fraction = Math.min(1f, t / (float) Math.max(1, header.getHeight()));
            int alpha = Math.round(Color.alpha(mOverlayColor) * fraction);
            mActionBar.setBackgroundDrawable(new ColorDrawable(
                    (alpha << 24) | (mOverlayColor & 0x00FFFFFF)));
            mOverlayShown = true;
        }
    }

    private View getHeader() {
        if (getChildCount() == 0)
            return null;
        View content = getChildAt(0);
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
            return ((ViewGroup) content).getChildAt(0);
        }
        return null;
    }
}
