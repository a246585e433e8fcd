// Stand-in for Google Maps' CameraUpdate (play-services-maps): the real map needs Google Play
// services, which this host lacks. A camera move, made by CameraUpdateFactory.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
