// Stand-in for Google Maps' Marker (the map library is not available here): a marker added to the
// stand-in map, drawn by MapView as a dot.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public String getSnippet() {
        return mOptions.getSnippet();
    }

    /**
     * There are no info windows here: tapping the dot stands for tapping the info window.
     */
    public void showInfoWindow() {
    }
}
