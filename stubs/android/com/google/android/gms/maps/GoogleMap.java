// Stand-in for Google Maps' GoogleMap (play-services-maps): the real map draws only with Google
// Play services, which this host lacks. It keeps the markers shown, and draws none.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers);
    }

    /** Nothing to move: this map draws none. */
    public void moveCamera(CameraUpdate update) {
    }
}
