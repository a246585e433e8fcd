// Stand-in for Google Maps' LatLng (play-services-maps): the real map needs Google Play services,
// which this host lacks. A position in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
