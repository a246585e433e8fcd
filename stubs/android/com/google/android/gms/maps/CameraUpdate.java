// Stand-in for Google Maps' CameraUpdate (play-services-maps): the real map needs Google Play
// services, which this host lacks. The place and zoom a camera moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
