// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps): the real map needs Google
// Play services, which this host lacks. MapView.getMapAsync hands the map to it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
