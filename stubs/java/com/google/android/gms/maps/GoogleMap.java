// Stand-in for Google Maps (Play services) GoogleMap: keeps the camera and the markers it is given;
// it draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private CameraUpdate mCamera;
    private final List<MarkerOptions> mMarkers = new ArrayList<>();

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }
}
