// Stand-in for Google Maps' CameraUpdate (the map library is not available here): holds the wanted
// camera position, which the stand-in map ignores.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
