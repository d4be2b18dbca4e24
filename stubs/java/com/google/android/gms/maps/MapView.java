// Stand-in for Google Maps' MapView (the map library is not available here): no tiles; each marker
// is a child dot view, placed by scaling all marker positions into the view's bounds.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private static final int DOT_DP = 12;
    private final GoogleMap mMap = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xEF, 0xE0));
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xEF, 0xE0));
    }

    public GoogleMap getMap() {
        return mMap;
    }

    /**
     * These lifecycle calls do nothing here, while Google Maps' MapView must receive them from its
     * host to load and show the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    void addMarker(final Marker marker) {
        View dot = new View(getContext());
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        dot.setBackground(circle);
        dot.setTag(marker);
        dot.setContentDescription(marker.getTitle());
        dot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.onMarkerClick(marker);
            }
        });
        int size = (int) (DOT_DP * getResources().getDisplayMetrics().density);
        addView(dot, new LayoutParams(size, size));
    }

    void clearMarkers() {
        removeAllViews();
    }

    /**
     * Places each dot: longitude left to right, latitude bottom to top, the markers' bounding box
     * stretched over the view with a margin of one dot.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Positions depend only on the markers' spread, not on a camera or map projection, so
        // adding one marker can move all the others, unlike Google Maps.
        int count = getChildCount();
        if (count == 0)
            return;
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            LatLng p = ((Marker) getChildAt(i).getTag()).getPosition();
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        int width = right - left, height = bottom - top;
        for (int i = 0; i < count; i++) {
            View dot = getChildAt(i);
            LatLng p = ((Marker) dot.getTag()).getPosition();
            int size = dot.getMeasuredWidth();
            double fx = maxLng > minLng ? (p.longitude - minLng) / (maxLng - minLng) : 0.5;
            double fy = maxLat > minLat ? (maxLat - p.latitude) / (maxLat - minLat) : 0.5;
            int x = size + (int) (fx * Math.max(0, width - 3 * size));
            int y = size + (int) (fy * Math.max(0, height - 3 * size));
            dot.layout(x, y, x + size, y + size);
        }
    }
}
