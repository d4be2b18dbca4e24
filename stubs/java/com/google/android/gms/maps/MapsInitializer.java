// Stand-in for Google Maps' MapsInitializer (the map library is not available here): nothing to
// set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        // Always 0 (success) with nothing set up, whereas Google Maps may return an error code
        // here.
        return 0;
    }
}
