// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps): the real map needs Google
// Play services, which this host lacks. As with the real one, MapsInitializer must run first.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (!MapsInitializer.initialized) throw new IllegalStateException("CameraUpdateFactory is not initialized");
        return new CameraUpdate();
    }
}
