// Stand-in for Google Maps' MapView (play-services-maps): the real map draws only with Google Play
// services, which this host lacks. A plain FrameLayout that draws no map; it makes a GoogleMap
// (markers) in onCreate and hands it to getMapAsync callbacks on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Makes the map; callbacks that asked for it before get it now. */
    public void onCreate(Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap();
        for (OnMapReadyCallback callback : waiting) hand(callback);
        waiting.clear();
    }

    /** Nothing to resume: this view draws no map. */
    public void onResume() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) waiting.add(callback);
        else hand(callback);
    }

    private void hand(OnMapReadyCallback callback) {
        GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }
}
