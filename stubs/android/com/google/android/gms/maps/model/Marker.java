// Stand-in for Google Maps' Marker (play-services-maps): the real map needs Google Play services,
// which this host lacks. A marker on a GoogleMap's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> shownOn;

    /** Made by GoogleMap.addMarker; shownOn is that map's list of markers. */
    public Marker(List<Marker> shownOn) {
        this.shownOn = shownOn;
        shownOn.add(this);
    }

    public void remove() {
        shownOn.remove(this);
    }
}
