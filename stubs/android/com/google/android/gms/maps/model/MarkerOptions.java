// Stand-in for Google Maps' MarkerOptions (play-services-maps): the real map needs Google Play
// services, which this host lacks. The options of a marker to add; this map draws none.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }
}
