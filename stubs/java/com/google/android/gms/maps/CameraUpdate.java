// Stand-in for Google Maps' CameraUpdate (the map library is not available here): the stand-in map
// has no camera to move, so the update holds nothing.
package com.google.android.gms.maps;

/**
 * Holds nothing; a Google Maps update carries the camera change it applies.
 */
public final class CameraUpdate {

    CameraUpdate() {
    }
}
