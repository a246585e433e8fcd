// Stand-in for Google Maps' MapsInitializer (play-services-maps): the real map needs Google Play
// services, which this host lacks. It marks the maps classes ready for CameraUpdateFactory.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    static volatile boolean initialized;

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
