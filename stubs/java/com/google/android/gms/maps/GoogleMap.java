// Stand-in for Google Maps' GoogleMap (the map library is not available here): keeps the markers
// of its MapView, which draws them as dots.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    private final MapView mMapView;
    private OnInfoWindowClickListener mInfoWindowClickListener;

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        // The marker reads the options object itself, so changes made to the options after adding
        // show on the marker, unlike Google Maps markers.
        Marker marker = new Marker(options);
        mMapView.addMarker(marker);
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        mMapView.clearMarkers();
    }

    /**
     * There is no location layer here; the call is accepted and ignored.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * Tapping a marker's dot calls the listener, as tapping its info window would.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    /**
     * Ignored: the dots are always scaled to fit all markers.
     */
    public void animateCamera(CameraUpdate update) {
    }

    void onMarkerClick(Marker marker) {
        if (mInfoWindowClickListener != null)
            mInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
